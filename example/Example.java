/*
 * Drives one reader session from start to finish. It builds the reader and port config strings
 * from the arguments, starts the system and prints the tags it finds. It then reads the first
 * tag's TID, writes four USER bytes and reads them back. Results are read from the tag list after
 * fixed sleeps; the response callback does nothing and the port callback only prints events.
 */
import com.jalrator.rfidlib.RfidSystem;
import com.jalrator.rfidlib.comm.Context;
import com.jalrator.rfidlib.comm.SDK;
import com.jalrator.rfidlib.rfid.TagItem;
import com.jalrator.rfidlib.rfid.sets.EBank;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Opens a reader over TCP (or UART/USB/BLE on a device path), lists the tags it finds, reads one tag's TID,
// writes and reads back its USER bank.
// Usage: java -cp target/classes example/Example.java [reader-type] [host] [port]
//        java -cp target/classes -Djava.library.path=target/native example/Example.java reader-type UART|USB|BLE path
public class Example {
    public static void main(String[] args) throws Exception {
        String type = args.length > 0 ? args[0] : "M100";
        String host = args.length > 1 ? args[1] : "127.0.0.1";
        String port = args.length > 2 ? args[2] : "4001";
        RfidSystem system = new RfidSystem(new Context(new File("target/example")),
                "Reader,type=" + type + ",ch=1", host.matches("UART|USB|BLE") ? host + (host.equals("BLE") ? ",dev=" : ",path=") + port : "TCP,ip=" + host + ",port=" + port,
                (reader, response, cmd, data, tag) -> { }, (portType, event, code, payload, msg) ->
                System.out.println("port: " + event));
        Thread.sleep(500);
        system.start();
        Thread.sleep(2000);
        // An ArrayList copy of the list taken after the two-second wait, so entries added later do
        // not show in this loop.
        List<TagItem> tags = new ArrayList<>(system.getRfidManager().getList());
        for (TagItem tag : tags)
            System.out.println("tag: EPC " + tag.getTextEpc() + ", count " + tag.count);
        if (!tags.isEmpty()) {
            TagItem tag = tags.get(0);
            system.RfidRead(tag, 0, EBank.BANK_TID, 0, 12);
            Thread.sleep(500);
            System.out.println("TID of " + tag.getTextEpc() + ": " + tag.getTextTidMsb());
            byte[] data = {0x11, 0x22, 0x33, 0x44};
            System.out.println("writing USER: " + SDK.arrayToText(data));
            system.RfidWrite(tag, 0, EBank.BANK_USR, 0, data);
            Thread.sleep(1000);
            // Finds the tag again in the current list by isSameTag and reads USER into each
            // matching entry; that entry's user field is then compared with the written bytes.
            for (TagItem t : system.getRfidManager().getList())
                if (t.isSameTag(tag)) {
                    system.RfidRead(t, 0, EBank.BANK_USR, 0, 4);
                    Thread.sleep(500);
                    System.out.println("USER of " + t.getTextEpc() + ": " + SDK.arrayToText(t.user)
                            + (Arrays.equals(t.user, data) ? " as written (" : " NOT as written (") + t.getTextUsrMsb() + " in tag order)");
                }
        }
        system.stop();
        system.Release();
        // Ends the JVM even if threads the library started are still running.
        System.exit(0);
    }
}
