/*
 * Stand-in for the lighting device, so that a download can be run and seen on one machine; it is
 * not the device. Run it from the project root after a build:
 *     java -cp target/classes stubs/ArtnetDevice.java [folder]
 * It listens on UDP port 6454, prints the pass-through messages that LumLoader sends, and writes a
 * downloaded module to received-<device type>.lm in the folder (by default the current one).
 * It runs until stopped.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class ArtnetDevice
{
    public static void main(String[] args) throws IOException
    {
        File folder = new File(args.length > 0 ? args[0] : ".");
        DatagramSocket socket = new DatagramSocket(ArtnetMessage.kArtnetPort);
        byte[] m = new byte[1500];
        ByteArrayOutputStream module = new ByteArrayOutputStream();
        int nextBlock = 1;
        System.out.println("Listening on UDP port " + ArtnetMessage.kArtnetPort);
        while (true)
        {
            DatagramPacket packet = new DatagramPacket(m, m.length);
            socket.receive(packet);
            // 18-byte header: ID 8, opcode 2, zero 2, sequence 1, start code 1, zero 2, length 2
            if (packet.getLength() < 19 || !new String(m, 0, 8, "US-ASCII").equals("Art-Net\0")
                || Word(m, 8) != ArtnetMessage.kArtnetOpPassThrough || m[13] != (byte) 0xaa)
            {
                System.out.println("Ignored: " + packet.getLength() + " bytes from " + packet.getAddress());
                continue;
            }
            int length = Word(m, 16);
            byte type = m[18];
            if (type == 5)
            {
                int time = (m[31] & 0xff) * 6;   // 6-minute steps
                System.out.println("Versions (" + length + " bytes): device type " + (m[27] & 0xff)
                    + ", revision " + (m[26] & 0xff) + ", version " + m[28] + "/" + m[29] + "/"
                    + (m[30] + 1900) + "  " + time / 60 + ":" + time % 60);
            } else if (type == 2)
            {
                System.out.println("Flush (" + length + " bytes)");
            } else if (type == 8)
            {
                int size = Word(m, 24) - 4;   // the size field counts block number and count too
                int block = Word(m, 26);
                int total = Word(m, 28);
                if (block == 1)
                    module.reset();
                else if (block != nextBlock)
                    System.out.println("Block " + block + " out of order, expected " + nextBlock);
                module.write(m, 30, size);
                nextBlock = block + 1;
                System.out.println("Block " + block + " of " + total + ": " + size + " bytes");
                if (block == total)
                {
                    File file = new File(folder, "received-" + (m[19] & 0xff) + ".lm");
                    try (FileOutputStream out = new FileOutputStream(file))
                    {
                        module.writeTo(out);
                    }
                    System.out.println("Module written to " + file + ": " + module.size() + " bytes");
                }
            } else
            {
                System.out.println("Ignored: message type " + type);
            }
        }
    }

    // shorts come high byte first
    static int Word(byte[] iBytes, int iAt)
    {
        return ((iBytes[iAt] & 0xff) << 8) | (iBytes[iAt + 1] & 0xff);
    }
}
