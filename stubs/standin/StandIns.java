/*
 * Starts the box and web stand-ins on loopback for a run of the app:
 * java -cp target/classes standin.StandIns [box port] [web port] [PIN]
 * The PIN, when not given, is four random digits; both print what they are asked.
 */
package standin;

import java.util.Random;

public final class StandIns {

    public static void main(String[] args) throws Exception {
        int boxPort = args.length > 0 ? Integer.parseInt(args[0]) : 7070;
        int webPort = args.length > 1 ? Integer.parseInt(args[1]) : 7071;
        String pin = args.length > 2 ? args[2] : String.format("%04d", new Random().nextInt(10000));
        Data data = new Data("stubs/standin/data.txt");
        BoxStandIn box = new BoxStandIn(data, boxPort, pin);
        WebStandIn web = new WebStandIn(data, webPort, box.port());
        System.out.println("box: 127.0.0.1:" + box.port() + ", PIN " + box.pin());
        System.out.println("web: 127.0.0.1:" + web.port());
        Thread.currentThread().join();
    }
}
