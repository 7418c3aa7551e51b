/*
 * Runs LumLoader against a UDP socket bound to the Art-Net port, which receives what the loader
 * broadcasts. dim.lm carries a valid header and plain.lm is all zeros. The config file is
 * rewritten before each test, and each test disposes its window. Open answers the network dialog
 * from a polling thread, so the loader broadcasts on loopback. Receive checks each pass-through
 * header, and Word reads shorts high byte first.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs in surefire's working directory under target/, which holds the config2.txt and module files
 * written here. The socket on port 6454 stands where the device would.
 */
class LumLoaderTest
{
    /**
     * One socket serves every test; opening it twice on the same port would fail.
     */
    static DatagramSocket sDevice;
    /**
     * 1234 bytes splits into blocks of 500, 500 and 234.
     */
    static byte[] sModule = new byte[1234];
    LumLoader mLoader;

    @BeforeAll
    static void OpenDevice() throws Exception
    {
        sDevice = new DatagramSocket(ArtnetMessage.kArtnetPort);
        for (int i = 0; i < sModule.length; i++)
            sModule[i] = (byte) (i * 7);
        // a0 06; 12/17/2026 (year less 1900) at 14:0 (140 steps of 6 minutes); revision 9
        byte[] header = {(byte) 0xa0, 0x06, 12, 17, 126, (byte) 140};
        System.arraycopy(header, 0, sModule, 0, header.length);
        sModule[26 + 2] = 9;
        Files.write(Path.of("dim.lm"), sModule);
        Files.write(Path.of("plain.lm"), new byte[100]);
    }

    @AfterAll
    static void CloseDevice()
    {
        sDevice.close();
    }

    @BeforeEach
    void WriteConfiguration() throws Exception
    {
        // the line of a space and a tab counts as blank
        Files.writeString(Path.of("config2.txt"),
            "# type name file start-delay block-delay\n12 Dimmer dim.lm 0 300\n \t\n7 Spot plain.lm 0 300\n");
    }

    @AfterEach
    void CloseLoader()
    {
        // mLoader stays null if Open failed before returning.
        if (mLoader != null)
            mLoader.dispose();
    }

    @Test
    void DownloadSendsVersionsFlushBlocksAndFlush() throws Exception
    {
        mLoader = Open();
        assertEquals(" Device:  Dimmer", mLoader.mDeviceTypeLabel.getText());
        // 140 steps * 6 = 840 minutes, which gives hour 840 / 60 = 14 and minute 840 % 60 = 0,
        // printed without padding as "14:0".
        assertEquals(" Version: 12/17/2026  14:0", mLoader.mVersionLabel.getText());
        // Clicks run on the event thread, as Swing requires.
        SwingUtilities.invokeAndWait(() -> mLoader.mStartButton.doClick());

        byte[] versions = Receive(5);
        assertEquals(6, Word(versions, 24));
        // Revision 9, then device type 12 from the config, then header bytes 2 to 5 of the file.
        assertArrayEquals(new byte[] {9, 12, 12, 17, 126, (byte) 140}, Arrays.copyOfRange(versions, 26, 32));
        // A flush (type 2) comes before the first block.
        Receive(2);
        int offset = 0;
        for (int block = 1; block <= 3; block++)
        {
            byte[] download = Receive(8);
            // The size field also counts the 2-byte block number and the 2-byte block count, so 4
            // is subtracted: 504 gives 500.
            int size = Word(download, 24) - 4;
            // Byte 19 holds the device type of the entry chosen when Start was pressed.
            assertEquals(12, download[19]);
            assertEquals(block, Word(download, 26));
            assertEquals(3, Word(download, 28));
            assertEquals(block < 3 ? 500 : 234, size);
            assertArrayEquals(Arrays.copyOfRange(sModule, offset, offset + size),
                Arrays.copyOfRange(download, 30, 30 + size));
            offset += size;
            // picking another entry mid-download changes neither the file nor the device type sent
            if (block == 1)
                SwingUtilities.invokeAndWait(() -> mLoader.mFileChoice.setSelectedIndex(1));
        }
        // A second flush follows the last block.
        Receive(2);
        // The one-element array lets the lambda on the event thread pass the text back.
        String[] log = new String[1];
        SwingUtilities.invokeAndWait(() -> log[0] = mLoader.mLog.getText());
        assertTrue(log[0].contains("Download Complete - 3 blocks"), log[0]);
    }

    @Test
    void StartSendsNothingWithoutValidFile() throws Exception
    {
        // an entry whose file lacks the a0 06 header
        mLoader = Open();
        // Index 1 is Spot with plain.lm, because the blank line added no entry.
        SwingUtilities.invokeAndWait(() -> mLoader.mFileChoice.setSelectedIndex(1));
        assertFalse(mLoader.mFileValid);
        SwingUtilities.invokeAndWait(() -> mLoader.mStartButton.doClick());
        // Waits 500 ms; any datagram that arrives fails the test.
        AssertNothingSent();
        mLoader.dispose();

        // no config2.txt: the window still opens, with an empty list
        Files.delete(Path.of("config2.txt"));
        mLoader = Open();
        assertTrue(mLoader.isVisible());
        assertEquals(0, mLoader.mFileChoice.getItemCount());
        SwingUtilities.invokeAndWait(() -> mLoader.mStartButton.doClick());
        AssertNothingSent();
        mLoader.dispose();

        // a config2.txt with no entries opens an empty list too
        Files.writeString(Path.of("config2.txt"), "# type name file start-delay block-delay\n");
        mLoader = Open();
        assertEquals(0, mLoader.mFileChoice.getItemCount());
    }

    /**
     * Constructs LumLoader as main() does. Where "Choose Network" is asked, the loopback entry is
     * selected before OK is pressed, and no other; the address is checked before anything is sent.
     */
    static LumLoader Open() throws Exception
    {
        // Polls every 50 ms for a showing dialog titled "Choose Network" and answers it on the
        // event thread.
        Thread answer = new Thread(() -> {
            while (!Thread.interrupted())
            {
                for (Window w : Window.getWindows())
                {
                    if (w instanceof JDialog && w.isShowing() && "Choose Network".equals(((JDialog) w).getTitle()))
                    {
                        try
                        {
                            SwingUtilities.invokeAndWait(() -> ChooseLoopback((JDialog) w));
                        } catch (Exception e)
                        {
                            // If answering fails or is interrupted, polling stops.
                            return;
                        }
                    }
                }
                try
                {
                    Thread.sleep(50);
                } catch (InterruptedException e)
                {
                    return;
                }
            }
        });
        // A daemon thread cannot keep the JVM running if it is never stopped.
        answer.setDaemon(true);
        answer.start();
        LumLoader loader = new LumLoader();
        // Polling stops once construction returns, whether or not a dialog came up.
        answer.interrupt();
        assertEquals("127.0.255.255", LumLoader.mBroadcastAddress);
        return loader;
    }

    static void ChooseLoopback(JDialog iDialog)
    {
        JComboBox<?> choice = Find(iDialog, JComboBox.class, null);
        for (int i = 0; i < choice.getItemCount(); i++)
        {
            Object item = choice.getItemAt(i);
            if (item != null && item.toString().contains("(127.0.0.1)"))
            {
                choice.setSelectedIndex(i);
                Find(iDialog, JButton.class, "OK").doClick();
                return;
            }
        }
    }

    static <T extends Component> T Find(Container iParent, Class<T> iType, String iText)
    {
        for (Component c : iParent.getComponents())
        {
            // Text is compared only when iText is non-null, and then through a JButton cast, so
            // text may be passed only when looking for buttons.
            if (iType.isInstance(c) && (iText == null || iText.equals(((JButton) c).getText())))
                return iType.cast(c);
            if (c instanceof Container)
            {
                // The search is depth-first, so the first match in component order wins.
                T found = Find((Container) c, iType, iText);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /**
     * Receives one pass-through message of the given type and checks its header.
     */
    static byte[] Receive(int iType) throws Exception
    {
        // The 5-second timeout makes a missing message fail with SocketTimeoutException instead of
        // blocking forever.
        sDevice.setSoTimeout(5000);
        DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
        sDevice.receive(packet);
        // Only the received length is kept, so length checks use the real datagram size.
        byte[] m = Arrays.copyOf(packet.getData(), packet.getLength());
        assertEquals("Art-Net\0", new String(m, 0, 8, "US-ASCII"));
        // The pass-through opcode, high byte first.
        assertEquals(0x0c1a, Word(m, 8));
        assertEquals((byte) 0xaa, m[13]);
        assertEquals(iType, m[18]);
        // the length field counts every byte after the 18-byte header
        assertEquals(Word(m, 16), m.length - 18);
        return m;
    }

    static void AssertNothingSent() throws Exception
    {
        sDevice.setSoTimeout(500);
        assertThrows(SocketTimeoutException.class, () -> sDevice.receive(new DatagramPacket(new byte[1500], 1500)));
    }

    static int Word(byte[] iBytes, int iAt)
    {
        // Masking with 0xff stops sign extension, so bytes 0x01 0xf4 give 500 rather than a
        // negative value.
        return ((iBytes[iAt] & 0xff) << 8) | (iBytes[iAt + 1] & 0xff);
    }
}
