/*
 * Stand-in for the analytics service, which is not rebuilt here: it logs every event that the app
 * hands it and keeps it, with its tracking id, for whoever checks what reached it.
 */
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Analytics {

    public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    private Analytics() {
    }

    public static void send(String trackingId, String event) {
        String line = trackingId + " " + event;
        System.out.println("analytics: " + line);
        events.add(line);
    }
}
