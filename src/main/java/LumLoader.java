/*
 * Sends a chosen data file to devices as Art-Net pass-through messages broadcast over UDP, from a
 * Swing window with a file chooser, device and version labels and a log. The constructor reads the
 * configuration, checks the first listed file and picks the broadcast address, and choosing
 * another entry re-checks that file. Start sends a versions message and opens the file, then Swing
 * timers drive the rest through actionPerformed: a flush message, a start delay, one 500-byte
 * block per block delay, and a last flush. mCurrentBlock, mFileSize and mInput carry the download
 * state between timer events, and mCurrentBlock of 0 means idle.
 */
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Timer;

public class LumLoader extends JFrame implements ActionListener
{
    // max number of possible configurations                                                
    static final int kMaxFiles = 20;

    /**
     * Number of configuration lines accepted; the five parallel arrays below hold one entry per
     * line at the same index.
     */
    int mFileCount;
    short[] mDevType = new short[kMaxFiles];
    String[] mDevName = new String[kMaxFiles];
    String[] mFileName = new String[kMaxFiles];
    short[] mStartDelay = new short[kMaxFiles];
    short[] mBlockDelay = new short[kMaxFiles];
    /**
     * Combo-box labels, one per config entry in the same order as the arrays, so a selected index
     * addresses those arrays directly.
     */
    String[] mFileChoices; 
    JComboBox mFileChoice;
    JButton mStartButton;
    JLabel mDeviceTypeLabel;
    JLabel mVersionLabel;
    JTextArea mLog;
    boolean mFileValid;
    FileInputStream mInput;
    short mDeviceType;
    /**
     * The four bytes right after the two-byte file header: the first two are shown as the leading
     * date parts, the third is years since 1900, the fourth is the time in 6-minute steps.
     */
    byte[] mVersion = new byte[4];
    /**
     * Read after skipping 20 more bytes; only the byte at kVersionRevisionIdx is sent, in the
     * versions message.
     */
    byte[] mLongVersion = new byte[8];
    /**
     * Bytes of the open file still to send; SendNextBlock lowers it by each block's length and
     * finishes when it reaches zero.
     */
    int mFileSize;
    short mTotalBlocks;
    /**
     * 0 when idle, 1 after StartDownload opened the file and before the first block, then the
     * number of the next block to send.
     */
    short mCurrentBlock;
    static final int kDataPerBlock = 500;
    static final byte kMsgVersions = 5;
    static final byte kMsgLoadModuleDownload = 8;
    static final byte kPassStartCode = (byte) 0xaa;
    public static DatagramSocket mSocket;
    Timer mStartTimer;
    Timer mBlockTimer;
    Timer mRepeatTimer;
    int mDloadCount;
    int mCurrentFileIndex = 0;
    private final static String newline = "\n";
    public static String mBroadcastAddress = "169.254.255.255";

    public LumLoader()
    {
        super("LumLoader 2.0");

        mFileValid = false;
        mCurrentBlock = 0;

        // set up "choose the file" pop-up and Start button
        mDeviceTypeLabel = new JLabel(" Device:");
        mVersionLabel = new JLabel(" Version:");
        // Must run before the combo box is built, since it fills mFileChoices, and after the
        // labels exist, since it checks the first file and sets them.
        GetConfiguration();
        mFileChoice = new JComboBox(mFileChoices);
        mFileChoice.addActionListener(this);
        mStartButton = new JButton("Start Download");
        mStartButton.addActionListener(this);

        JPanel buttonPanel = new JPanel();
        buttonPanel.add(mFileChoice);
        buttonPanel.add(mStartButton);

        JPanel infoPanel = new JPanel();
        infoPanel.setLayout(new GridLayout(0,1));
        infoPanel.add(mDeviceTypeLabel);
        infoPanel.add(mVersionLabel);

        JLabel loaderVersionLabel = new JLabel("v2.0 "); 
        JPanel versionPanel = new JPanel();
        versionPanel.setLayout(new BoxLayout(versionPanel, BoxLayout.X_AXIS));
        versionPanel.add(Box.createHorizontalGlue());
        versionPanel.add(loaderVersionLabel);

        JPanel middlePanel = new JPanel();
        middlePanel.setLayout(new GridLayout(1,0));
        middlePanel.add(infoPanel);
        middlePanel.add(versionPanel);

        // set up textArea for log
        mLog = new JTextArea(10, 40);
        mLog.setMargin(new Insets(5, 5, 5, 5));
        mLog.setEditable(false);

        // add text area with scrollbar to the main window
        JScrollPane logScrollPane = new JScrollPane(mLog);

        // combine everything 
        JPanel mainPanel = new JPanel(); 
        mainPanel.setLayout(new BoxLayout(mainPanel,BoxLayout.Y_AXIS));

        mainPanel.add(buttonPanel);
        mainPanel.add(middlePanel);
        mainPanel.add(logScrollPane);

        getContentPane().add(mainPanel);
        pack();
        setVisible(true);

        // create a socket for connection to ArtNet host
        CreateSocket();
        // Replaces the unbound socket left by CreateSocket with one bound to a free local port,
        // which the static Send uses for every packet.
        try
        {
            mSocket = new DatagramSocket();
        } catch (SocketException e)
        {
            System.out.println("Constructor: socket exception");
        }
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    } // constructor

    private void CreateSocket() 
    {
        try
        {
            String[] netList = new String[10];
            InetAddress[] netAddr = new InetAddress[10];
            int count = 0;
            Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
            for (NetworkInterface netIf : Collections.list(nets)) 
            {
                Enumeration<InetAddress> nadr = netIf.getInetAddresses();
                for (InetAddress addr : Collections.list(nadr)) 
                {
                    String sAddr = addr.toString();
                    if (sAddr.contains("."))
                    {
                        netList[count] = netIf.getDisplayName() + ":  (" + sAddr.substring(1) + ")";
                        netAddr[count] = addr;
                        ++count;
                    }
                }
            }
            if (count > 1)
            {
                String s = (String)JOptionPane.showInputDialog(this, "Please select a network interface:", "Choose Network",
                    JOptionPane.PLAIN_MESSAGE, null, netList, netList[0]);
                InetAddress a = InetAddress.getByName("255.255.255.255");
                if (s != null)
                {
                    for (int i = 0; i < count; ++i)
                    {
                        if (s.equals(netList[i]))
                        {
                            a = netAddr[i];
                            break;
                        }
                    }                                                     
                }
                byte[] aRaw = a.getAddress();
                aRaw[2] = (byte)0xff;
                aRaw[3] = (byte)0xff;
                a = InetAddress.getByAddress(aRaw);
                // An address made by getByAddress has no host name, so its text starts with '/',
                // which substring(1) drops.
                mBroadcastAddress = a.toString().substring(1);
            } else if (count == 1)
            {
                byte[] aRaw = netAddr[0].getAddress();
                aRaw[2] = (byte)0xff;
                aRaw[3] = (byte)0xff;
                netAddr[0] = InetAddress.getByAddress(aRaw);
                mBroadcastAddress = netAddr[0].toString().substring(1);
            } else
            {
                mBroadcastAddress = "255.255.255.255";
            }
            System.out.println("Selected: " + mBroadcastAddress);
            mSocket = new DatagramSocket(null);   
                                                       
        } catch (SocketException se)
        {
            System.out.println("CreateSocket: socket exception");
        } catch (UnknownHostException uh)
        {
            System.out.println("CreateSocket: unknown host exception");
        }
    }

    /**
     * Reads config2.txt from the working directory, one entry per line: device type, device name,
     * file name, start delay in seconds and block delay in milliseconds, split on whitespace.
     * Blank lines are skipped and only a '#' in the very first column marks a comment. For example
     * "3 Spot spot.lm 10 50" gives the choice "3-Spot". A missing file leaves an empty choice
     * list.
     */
    void GetConfiguration()
    {
        File configFile = new File("config2.txt");
        BufferedReader in;
        try
        {
            in = new BufferedReader(new FileReader(configFile));
        } catch (FileNotFoundException e)
        {
            System.out.println("**GetConfiguration - can't open config file!");
            mFileChoices = new String[0];
            return;
        }

        String configLine;

        try
        {
            // The count test comes first, so after kMaxFiles entries no further line is read.
            while (mFileCount < kMaxFiles && (configLine = in.readLine()) != null)
            {
                // if line starts with '#', ignore it.  For readability                                          
                if (configLine.trim().length() > 0 && configLine.charAt(0) != '#')
                {
                    StringTokenizer st = new StringTokenizer(configLine);
                    mDevType[mFileCount] = (short) Integer.parseInt(st.nextToken()); 
                    mDevName[mFileCount] = st.nextToken();
                    mFileName[mFileCount] = st.nextToken();
                    mStartDelay[mFileCount] = (short) Integer.parseInt(st.nextToken()); 
                    mBlockDelay[mFileCount] = (short) Integer.parseInt(st.nextToken()); 
                    mFileCount++;
                }
            }
            in.close();
        } catch (IOException e)
        {
            System.out.println("**GetConfiguration - i/o exception");
        }
        mFileChoices = new String[mFileCount];
        for (int i = 0; i < mFileCount; i++)
            mFileChoices[i] = mDevType[i] + "-" + mDevName[i];

        // Checks the first entry so the labels and mFileValid match the combo box's initial
        // selection.
        if (mFileCount > 0)
            ValidateFile(0);
    }

    /**
     * One handler for the combo box, the button and all three timers, told apart by event source;
     * StartDownload creates the timers with this object as their listener.
     */
    public void actionPerformed(ActionEvent e)
    {
        // a combo-box selection causes verification of the chosen file
        if (e.getSource() == mFileChoice)
            ValidateFile(mFileChoice.getSelectedIndex());

        // a button press causes the download to begin
        else if (e.getSource() == mStartButton)
        {
            // Ignored during a download, since mCurrentBlock is nonzero from StartDownload until
            // the last block or a read failure.
            if (mFileValid && mCurrentBlock == 0)
                StartDownload();
        }

        // the "start download" timer expired.  Start sending the data
        else if (e.getSource() == mStartTimer)
        {
            // Swing timers repeat by default, so each handler stops its own timer and the next
            // step restarts whichever timer it needs.
            mStartTimer.stop();
            SendNextBlock();
        }

        // the block timer expired.  Send the next block
        else if (e.getSource() == mBlockTimer)
        {
            mBlockTimer.stop();
            SendNextBlock();
        }

        // time for another flush message
        else if (e.getSource() == mRepeatTimer)
        {
            mRepeatTimer.stop();
            SendFlushMessage();
        }
    }

    /**
     * Opens the file of entry iIndex, checks its two-byte header, reads the version bytes and
     * updates both labels; mFileValid ends true only when all of that succeeds. A fourth version
     * byte of 125 gives 125 * 6 = 750 minutes, shown as 12:30.
     */
    void ValidateFile(int iIndex)
    {
        mFileValid = false;    // assume failure
        FileInputStream input;
        try
        {
            input = new FileInputStream(mFileName[iIndex]);
        } catch (FileNotFoundException e)
        {
            System.out.println("**ValidateFile - can't open file " + mFileName[iIndex]);
            return;
        }

        // read first two bytes of LM file to make sure it's valid (a0 06).
        try
        {
            byte[] hdr = new byte[2];
            
            input.read(hdr);
            if (hdr[0] != (byte)0xa0 || hdr[1] != (byte)0x06)
            {
                System.out.println("**ValidateFile - invalid LM file: " + mFileName[iIndex] + " " +
                    hdr[0] + " " + hdr[1]);
                input.close();
                return;
            }
            input.read(mVersion);

            // decode the date and time from the file
            int year = mVersion[2] + 1900;
            int time = mVersion[3] & 0xff;
            time = time * 6;   // times are in 6 minute increments
            int hours = time / 60;
            int minutes = time % 60;
            mDeviceTypeLabel.setText(" Device:  " + mDevName[iIndex]);
            byte[] midVersion = new byte[20];
            // Only moves the stream past 20 bytes so the next read lands on the long version.
            input.read(midVersion);  
            input.read(mLongVersion);
            mVersionLabel.setText(" Version: " + mVersion[0] + "/" + mVersion[1] + "/" + year 
                + "  " + hours + ":" + minutes);
            mFileValid = true; 
            input.close();
        } catch (IOException e)  
        {
            System.out.println("**ValidateFile - i/o exception");
        }
    }

    /**
     * Index of the byte in mLongVersion that is sent as the revision in the versions message.
     */
    private static byte kVersionRevisionIdx = 2;

    // Start the download process by sending a set-up message and starting the timers
    void StartDownload()
    {
        int index = mFileChoice.getSelectedIndex();
        mCurrentFileIndex = index;   // to access after download
        // All three timers use the entry's block delay as their period; only the start timer's
        // first delay is changed below, to the start delay in seconds.
        mStartTimer = new Timer(mBlockDelay[index], this);
        mBlockTimer = new Timer(mBlockDelay[index], this);
        mRepeatTimer = new Timer(mBlockDelay[index], this);
        mStartTimer.stop();
        mBlockTimer.stop();
        mRepeatTimer.stop();

        // tell us about it
        Date today = new Date();
        DateFormat formatter = DateFormat.getTimeInstance(DateFormat.SHORT, new Locale("en", "US"));
        mLog.append(formatter.format(today) + ": Initiate download - " + mDevName[index] + newline);
        mLog.append("Device resetting, load will commence in " + mStartDelay[index] + " seconds..." + newline);
        mStartTimer.setInitialDelay(mStartDelay[index] * 1000);  // delay in ms

        // The data-size field 6 counts the revision byte, the device type byte and the four
        // version bytes; ten zero bytes follow them.
        ArtnetMessage msg = new ArtnetMessage(ArtnetMessage.kArtnetOpPassThrough, 
            kPassStartCode, (short) (6 + 18));
        // The pass-through length 24 covers the eight bytes from this command byte through the
        // data size plus the sixteen that follow, so the packet is 18 + 24 = 42 bytes.
        msg.Add(kMsgVersions);
        msg.Add((byte) 1); // board
        msg.Add((short) 0);  // use true device type
        msg.Add((short) 0xffff);   // use current slot
        msg.Add((short) 6);  // data size
        msg.Add(mLongVersion[kVersionRevisionIdx]);
        msg.Add((byte) mDevType[index]);  

        for (int i = 0; i < 4; i++)
            msg.Add(mVersion[i]);
        for (int i = 0; i < 10; i++)
            msg.Add((byte) 0);
        Send(msg.mBuffer, msg.mSize);
        try
        {
            // available() on a freshly opened file gives its size; 1234 bytes is two full blocks
            // plus one of 234, so mTotalBlocks becomes 3.
            mInput = new FileInputStream(mFileName[index]);
            mFileSize = mInput.available();
            mTotalBlocks = (short) (mFileSize / kDataPerBlock);  // may be partial
            if (mFileSize % kDataPerBlock != 0)
                ++mTotalBlocks;
            mCurrentBlock = 1;
        } catch (FileNotFoundException f)
        {
            // Returning here skips the flush timer, so no blocks are sent and mCurrentBlock stays
            // 0, leaving Start usable.
            System.out.println("**StartDownload - can't open file(?) " + mFileName[index]);
            return;
        } catch (IOException g)
        {
            System.out.println("**StartDownload - i/o exception");
        }
        // send repeated flush messages this time, at the same rate as the block
        mRepeatTimer.restart();
    }

    /**
     * Sends one block of at most kDataPerBlock bytes from mInput under the number in
     * mCurrentBlock. If bytes remain it arms the block timer for the next block; otherwise it
     * logs, returns to idle, closes the file and arms one last flush. For a 1234-byte file the
     * blocks are 500, 500 and 234 bytes.
     */
    void SendNextBlock()
    {      
        int index = mCurrentFileIndex;
        short length = kDataPerBlock;
        if (mFileSize < kDataPerBlock)       // end condition
            length = (short) mFileSize;
        mFileSize -= length;

        // pass-through message for module download
        ArtnetMessage msg = new ArtnetMessage(ArtnetMessage.kArtnetOpPassThrough, 
            kPassStartCode, (short) (length + 12)); /*12 bytes of block header */
        try
        {
            if (mCurrentBlock == 1)  
                mLog.append("Download start, block timing: " + mBlockDelay[mCurrentFileIndex]+ "ms" + newline);
            // send the download message, taking care to include the block info also
            msg.Add(kMsgLoadModuleDownload);
            msg.Add((byte) mDevType[index]);
            msg.Add((short) 0);
            msg.Add((short) 0xffff);  // use current slot
            // Counts the block number and block total with the data, so a 234-byte last block
            // gives 238 here and 246 as the pass-through length.
            msg.Add((short) (length + 4));
            // Posts the current number, then advances it, so the failure message below subtracts
            // one to name the block that failed.
            msg.Add(mCurrentBlock++);
            msg.Add(mTotalBlocks);
            byte[] inData = new byte[length];
            mInput.read(inData);
            msg.Add(inData, length);
            Send(msg.mBuffer, msg.mSize);
        } catch (IOException e)
        {
            System.err.println("SendNextBlock:  IO exception " + e);
            // a block that can't be read ends the download unfinished
            mLog.append("Download failed at block " + (mCurrentBlock - 1) + newline);
            // Back to idle, so Start works again and no timer is restarted.
            mCurrentBlock = 0;
            try
            {
                mInput.close();
            } catch (IOException c)
            {
                System.err.println("SendNextBlock: error closing file");
            }
            return;
        }

        if (mFileSize > 0)
            mBlockTimer.restart();
        else
        {
            // tell us about it
            Date today = new Date();
            DateFormat formatter = DateFormat.getTimeInstance(DateFormat.SHORT, new Locale("en", "US"));
            mLog.append(formatter.format(today) + ": Download Complete - " + mTotalBlocks + " blocks" + newline);
            mCurrentBlock = 0;
            try
            {
                mInput.close();
            } catch (IOException e)
            {
                System.err.println("SendNextBlock: error closing file");
            }
            // The trailing flush; mCurrentBlock is 0 by now, so SendFlushMessage does not start
            // another round.
            mRepeatTimer.restart();
        } 
    }

    /**
     * Sends a pass-through message with command byte 2 and a 24-byte payload: eight command-header
     * bytes, all zero but the 0xffff slot, then sixteen zeros. The first call comes one block
     * delay after StartDownload; with mCurrentBlock still 1 it arms the start timer, whose start
     * delay ends in the first block.
     */
    void SendFlushMessage()
    {
        ArtnetMessage msg = new ArtnetMessage(ArtnetMessage.kArtnetOpPassThrough,
            kPassStartCode, (short) 24);
        msg.Add((byte) 2);
        msg.Add((byte) 0);
        msg.Add((short) 0);
        msg.Add((short) 0xffff);
        msg.Add((short) 0);
        for (int i = 0; i < 16; i++)
            msg.Add((byte) 0);
        Send(msg.mBuffer, msg.mSize);
        if (mCurrentBlock == 1)
            mStartTimer.restart();  
    }  

    // use the open socket to send data to the host
    public static void Send(byte[] iMsg, int iSize)
    {
        try
        {
            // An odd size is padded by one byte from the message buffer, which is zero there
            // because each message gets a new buffer: 43 bytes go out as 44.
            iSize += iSize % 2;  // needs to be even
            // The broadcast address is resolved again on each send, and packets go to port 0x1936,
            // which is 6454.
            DatagramPacket packet = new DatagramPacket(iMsg,
                iSize,
                InetAddress.getByName(mBroadcastAddress),
                ArtnetMessage.kArtnetPort);
            mSocket.send(packet);
        } catch (UnknownHostException uh)
        {
            System.out.println("Send: unknown host");
        } catch (IOException e)
        {
            System.out.println("Send: i/o exception");
        }
    }

    public static void main(String[] args)
    {
        // All later work happens in the event handlers this constructor registers.
        new LumLoader();
    }
}
