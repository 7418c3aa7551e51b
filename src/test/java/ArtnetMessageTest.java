/*
 * Checks how ArtnetMessage lays out its bytes. A module-info message holds the "Art-Net" ID, the
 * opcode high byte first, a sequence byte at offset 12 and the device short, followed by the
 * version bytes. The sequence number goes up by one for each message built. An Add that would
 * overflow the buffer leaves the size unchanged.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ArtnetMessageTest
{
    @Test
    void ModuleMessageCarriesIdOpcodeSequenceDeviceAndVersion()
    {
        byte[] version = {1, 2, 3, 4, 5, 6, 7, 8};
        ArtnetMessage first = new ArtnetMessage(ArtnetMessage.kArtnetOpModuleInfo, (short) 0x1234, version);
        // The sequence is read back from the buffer because it depends on how many messages were
        // built earlier.
        byte seq = first.mBuffer[12];
        byte[] expected = {'A', 'r', 't', '-', 'N', 'e', 't', 0, 0x0a, 0x1a, 0, 0, seq, 0, 0x12, 0x34,
            1, 2, 3, 4, 5, 6, 7, 8};
        // Only the first mSize bytes count; the buffer may be longer.
        assertArrayEquals(expected, Arrays.copyOf(first.mBuffer, first.mSize));
        // the sequence number is shared by all messages
        ArtnetMessage next = new ArtnetMessage(ArtnetMessage.kArtnetOpPassThrough, (byte) 0xaa, (short) 0);
        assertEquals((byte) (seq + 1), next.mBuffer[12]);
    }

    @Test
    void AddBytesWritesNothingWhenTheyWouldNotFit()
    {
        ArtnetMessage msg = new ArtnetMessage(ArtnetMessage.kArtnetOpPassThrough, (byte) 0xaa, (short) 0);
        msg.Add(new byte[1500], 1500);
        assertEquals(18, msg.mSize);
    }
}
