/**
 * Builds one Art-Net UDP packet in a fixed 1500-byte buffer, with mSize marking how much is
 * filled. Each constructor writes "Art-Net", a zero byte, the opcode, a zero word and a sequence
 * byte, then either a device word and eight version bytes or a start code, a zero word and a
 * length word. Each Add appends in big-endian order and silently drops a value that does not fit,
 * so (short) 0xc1a becomes 0x0c then 0x1a.
 */
public class ArtnetMessage
{
    public static final int kArtnetPort = 0x1936;
    public static final short kArtnetOpModuleInfo = 0xa1a;
    public static final short kArtnetOpModuleDload = 0xb1a;
    public static final short kArtnetOpPassThrough = 0xc1a;
    public static final int kDataSize = 1024;
    /**
     * Shared by all messages and advanced once per constructor call, so it wraps from 127 to -128.
     */
    protected static byte sSeqNum = 0;
    protected static final int kBufferSize = 1500;
    public byte[] mBuffer = new byte[kBufferSize];
    public int mSize = 0;

    public ArtnetMessage(short iOpCode, short iDevice, byte[] iVersion)
    {
        Add("Art-Net"); 
        Add((byte) 0);
        Add(iOpCode);
        Add((short) 0);
        Add(sSeqNum++);
        Add((byte) 0);  // dummy stuff
        Add(iDevice);
        for (int i = 0; i < 8; i++)
            Add(iVersion[i]);
    }

    public ArtnetMessage(short iOpCode, byte iStartCode, short iLength)
    {
        Add("Art-Net");
        Add((byte) 0);
        Add(iOpCode);
        Add((short) 0);
        Add(sSeqNum++);
        Add(iStartCode);
        Add((short) 0);  // dummy
        // This form yields an 18-byte header, and iLength counts only the bytes added after it.
        Add(iLength);
    }

    public void Add(byte iByte)
    {
        if (mSize < kBufferSize)
            mBuffer[mSize++] = iByte;
    } 

    public void Add(short iWord)
    {
        if (mSize + 1 < kBufferSize)
        {
            mBuffer[mSize++] = (byte) ((iWord & 0xff00) >> 8);
            mBuffer[mSize++] = (byte) (iWord & 0xff);
        }                                                   
    }  

    public void Add(char iWord)
    {
        if (mSize + 1 < kBufferSize)
        {
            mBuffer[mSize++] = (byte) ((iWord & 0xff00) >> 8);
            mBuffer[mSize++] = (byte) (iWord & 0xff);
        }
    }

    /**
     * Appends the first iSize bytes only if all of them fit; otherwise nothing is added.
     */
    public void Add(byte[] iByte, int iSize)
    {
        if (mSize + iSize <= kBufferSize)
        {
            for (int i = 0; i < iSize; i++)
                mBuffer[mSize++] = iByte[i];
        }
    } 

    public void Add(String iString)
    {
        if (iString.length() < kBufferSize)
        {
            for (int i = 0; i < iString.length(); i++)
                mBuffer[mSize++] = (byte) iString.charAt(i);
        }              
    }
}
