/*
 * Stand-in for the device's print service, for Robolectric runs: a shadow of PrintManager registered
 * for every run in src/test/resources/robolectric.properties. print keeps the job it is handed (name,
 * adapter, attributes) where a run can read the last one, and returns null, as the host does with no
 * printer.
 */
package host;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(PrintManager.class)
public class ShadowPrintService {

    /** A job handed to the print service. */
    public static final class Job {
        public final String name;
        public final PrintDocumentAdapter adapter;
        public final PrintAttributes attributes;

        Job(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            this.name = name;
            this.adapter = adapter;
            this.attributes = attributes;
        }
    }

    private static Job last;

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
        // Unlike Android's PrintManager, which opens the system print dialog and drives the
        // adapter, this stub only records the job and never calls the adapter.
        last = new Job(printJobName, documentAdapter, attributes);
        return null;
    }

    /** The last job handed over in this run, or null. */
    public static Job lastJob() {
        return last;
    }

    @Resetter
    public static void reset() {
        last = null;
    }
}
