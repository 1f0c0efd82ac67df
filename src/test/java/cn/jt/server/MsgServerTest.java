/*
 * Runs the message server and PlatformBackend inside the test JVM, then acts as a terminal over
 * loopback sockets and compares each reply, as uppercase hex, with the expected bytes. start fills
 * config once for all tests. Each test opens its own socket with connect and sends frames built by
 * frame, with photo bodies led by mediaHeader. It reads answers with reply, which strips the
 * markers and escapes and checks the check code and body length; hex then turns the bytes into
 * text. The photo tests also check the files the server writes under pic_dir and temp.
 */
package cn.jt.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import platform.PlatformBackend;

/**
 * Starts the server as MsgServer.main does and plays the terminal over a loopback socket.
 */
public class MsgServerTest
{
    /**
     * Twelve digits that frame packs as six BCD bytes into every request header; each expected
     * reply repeats them after its first four bytes.
     */
    private static final String     PHONE  = "013812345678";
    private static final Properties config = new Properties();


    @BeforeClass
    public static void start() throws Exception
    {
        // @BeforeClass runs this once, so every test shares these properties and the one running
        // server.
        config.load(MsgServerTest.class.getResourceAsStream("/config.properties"));
        MsgServer.main(new String[0]);
        // PlatformBackend takes its port from http_url in the same properties file.
        int backendPort = new URL(config.getProperty("http_url")).getPort();
        PlatformBackend.main(new String[] { String.valueOf(backendPort), "stubs/devices.json" });
    }


    @Test
    public void timeSyncAnswersTheCurrentTimeInBcd() throws Exception
    {
        try (Socket socket = connect())
        {
            // 07D0 and 7E7D hold a 7D / 7E across a byte boundary, 7E7D also as whole bytes
            for (int serial : new int[] { 0x07D0, 0x7E7D })
            {
                socket.getOutputStream().write(frame(0x0F80, serial, 0, 0, new byte[0]));
                String reply = hex(reply(socket.getInputStream()));
                // The first 24 hex digits are the id 8F80, the body length 7, the phone and the
                // echoed serial; the 7 body bytes are the time as 14 BCD digits, checked to within
                // a minute.
                assertEquals("8F800007" + PHONE + String.format("%04X", serial), reply.substring(0, 24));
                LocalDateTime time = LocalDateTime.parse(reply.substring(24), DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
                assertTrue(reply, Math.abs(Duration.between(time, LocalDateTime.now()).getSeconds()) < 60);
            }
        }
    }


    @Test
    public void wrongCheckCodeAndUnknownIdAreRefusedNoiseIsSkipped() throws Exception
    {
        try (Socket socket = connect())
        {
            byte[] badCheck = frame(0x0F80, 0x0005, 0, 0, new byte[0]);
            // The check code of this frame, BB, is unescaped and second to last, so flipping bit
            // 0x10 makes it AB.
            badCheck[badCheck.length - 2] ^= 0x10;
            socket.getOutputStream().write(badCheck);
            // The 8001 body is the answered serial, the answered id and a result byte: 02 for the
            // bad check code, 03 below for an unknown id, and 00 in the photo tests.
            assertEquals("80010005" + PHONE + "0005" + "0005" + "0F80" + "02", hex(reply(socket.getInputStream())));

            socket.getOutputStream().write(frame(0x0200, 0x0006, 0, 0, new byte[] { 1, 2, 3 }));
            assertEquals("80010005" + PHONE + "0006" + "0006" + "0200" + "03", hex(reply(socket.getInputStream())));

            // The two bytes ahead of the opening 7E must be skipped, and the frame after them must
            // still be answered.
            socket.getOutputStream().write(concat(new byte[] { 0x00, 0x01 }, frame(0x0F80, 0x000A, 0, 0, new byte[0])));
            assertEquals("8F800007" + PHONE + "000A", hex(reply(socket.getInputStream())).substring(0, 24));
        }
    }


    @Test
    public void terminalParametersComeFromThePlatform() throws Exception
    {
        try (Socket socket = connect())
        {
            socket.getOutputStream().write(frame(0x0103, 0x0007, 0, 0, "TERMINAL0000001".getBytes(StandardCharsets.US_ASCII)));
            // The body length 0x26 is 38 bytes: the count byte 06 and six items totalling 37
            // bytes.
            assertEquals("81030026" + PHONE + "0007" + "06" + "0000F3010102" + "0000F3020105" + "0000F3030103"
                    + "0000F3040107" + "0000F305021230" + "0000F3060131", hex(reply(socket.getInputStream())));

            // a device the platform doesn't know gets the defaults of MessageConsumer0103
            socket.getOutputStream().write(frame(0x0103, 0x0008, 0, 0, "TERMINAL0000009".getBytes(StandardCharsets.US_ASCII)));
            assertEquals("81030027" + PHONE + "0008" + "06" + "0000F3010101" + "0000F3020102" + "0000F3030101"
                    + "0000F3040101" + "0000F305020100" + "0000F306013030", hex(reply(socket.getInputStream())));

            // an odd count of digits, uploadTime 930, is BCD 09 30
            socket.getOutputStream().write(frame(0x0103, 0x000B, 0, 0, "TERMINAL0000002".getBytes(StandardCharsets.US_ASCII)));
            assertEquals("81030027" + PHONE + "000B" + "06" + "0000F3010101" + "0000F3020102" + "0000F3030101"
                    + "0000F3040101" + "0000F305020930" + "0000F306013030", hex(reply(socket.getInputStream())));
        }
    }


    @Test
    public void photoInOnePackageIsSaved() throws Exception
    {
        // The 7E and 7D inside the picture force escaping in the body.
        byte[] jpeg = { (byte) 0xFF, (byte) 0xD8, 0x7E, 0x7D, 0x01, 0x02, (byte) 0xFF, (byte) 0xD9 };
        // The file name is the client id followed by the 6-byte BCD time, with 20 in front of the
        // year.
        File pic = new File(config.getProperty("pic_dir"), "CLIENT000000001" + "20261211093000.jpg");
        Files.deleteIfExists(pic.toPath());
        try (Socket socket = connect())
        {
            socket.getOutputStream().write(frame(0x0801, 0x0009, 0, 0, concat(mediaHeader("CLIENT000000001", "261211093000"), jpeg)));
            assertEquals("80010005" + PHONE + "0009" + "0009" + "0801" + "00", hex(reply(socket.getInputStream())));
        }
        assertArrayEquals(jpeg, Files.readAllBytes(pic.toPath()));

        // a client id holding a folder: the photo still goes straight into pic_dir
        File inPicDir = new File(config.getProperty("pic_dir"), "00000003" + "20261211093200.jpg");
        Files.deleteIfExists(inPicDir.toPath());
        try (Socket socket = connect())
        {
            socket.getOutputStream().write(frame(0x0801, 0x000C, 0, 0, concat(mediaHeader("CLIENT/00000003", "261211093200"), jpeg)));
            // The reply is read only to wait for the server before the file is checked.
            reply(socket.getInputStream());
        }
        assertArrayEquals(jpeg, Files.readAllBytes(inPicDir.toPath()));
    }


    @Test
    public void photoInThreePackagesIsJoinedInOrder() throws Exception
    {
        byte[][] parts = { { (byte) 0xFF, (byte) 0xD8, 0x11 }, { 0x7E, 0x22, 0x7D }, { 0x33, (byte) 0xFF, (byte) 0xD9 } };
        // a client id holding a folder, parts and photo still go straight into temp and pic_dir
        File pic = new File(config.getProperty("pic_dir"), "00000002" + "20261211093100.jpg");
        Files.deleteIfExists(pic.toPath());
        // frame sets the 0x2000 flag and adds the total and current package counts; only the first
        // package carries the media header.
        byte[] first = frame(0x0801, 0x0010, 3, 1, concat(mediaHeader("CLIENT/00000002", "261211093100"), parts[0]));
        byte[] second = frame(0x0801, 0x0011, 3, 2, parts[1]);
        byte[] third = frame(0x0801, 0x0012, 3, 3, parts[2]);
        try (Socket socket = connect())
        {
            // two frames in one write, then one frame split over two writes
            socket.getOutputStream().write(concat(first, second));
            // Sending 5 bytes, flushing and pausing 200 ms hands the server a partial frame before
            // the rest arrives.
            socket.getOutputStream().write(Arrays.copyOf(third, 5));
            socket.getOutputStream().flush();
            Thread.sleep(200);
            socket.getOutputStream().write(Arrays.copyOfRange(third, 5, third.length));
            for (String serial : new String[] { "0010", "0011", "0012" })
            {
                assertEquals("80010005" + PHONE + serial + serial + "0801" + "00", hex(reply(socket.getInputStream())));
            }
        }
        assertArrayEquals(concat(concat(parts[0], parts[1]), parts[2]), Files.readAllBytes(pic.toPath()));
        // The temporary part file, named with the suffix _3, must be gone once the photo is
        // joined.
        assertFalse(new File(config.getProperty("temp"), "00000002" + "20261211093100_3").exists());
    }


    private static Socket connect() throws IOException
    {
        Socket socket = new Socket("localhost", Integer.parseInt(config.getProperty("port")));
        // A missing reply fails the read after five seconds instead of blocking the test.
        socket.setSoTimeout(5000);
        return socket;
    }


    /**
     * media header of the first package: media id, 4 bytes, 15-byte ASCII client id, 7 bytes, 6-byte BCD time
     */
    private static byte[] mediaHeader(String clientId, String bcdTime)
    {
        // The header is 4 + 4 + 15 + 7 + 6 = 36 bytes. The time's leading 26 keeps toByteArray at
        // six bytes with no sign byte, so offset 0 starts the time.
        return ByteBuffer.allocate(36).putInt(1).putInt(0).put(clientId.getBytes(StandardCharsets.US_ASCII))
                .put(new byte[7]).put(new BigInteger(bcdTime, 16).toByteArray(), 0, 6).array();
    }


    /**
     * terminal frame: header, body and XOR check code, 7D / 7E escaped, between 7E markers
     */
    private static byte[] frame(int msgId, int serial, int totalPackage, int currPackage, byte[] body)
    {
        ByteBuffer raw = ByteBuffer.allocate(17 + body.length + 1);
        // The low bits carry the body length, and 0x2000 marks a package of a split message.
        raw.putShort((short) msgId).putShort((short) ((totalPackage > 0 ? 0x2000 : 0) | body.length));
        // The 01 prefix makes toByteArray return exactly seven bytes whatever PHONE's leading
        // digits are; skipping the first keeps the six BCD bytes 01 38 12 34 56 78.
        raw.put(new BigInteger("01" + PHONE, 16).toByteArray(), 1, 6).putShort((short) serial);
        if (totalPackage > 0)
        {
            raw.putShort((short) totalPackage).putShort((short) currPackage);
        }
        raw.put(body);
        byte check = 0;
        // Loops run to position, not capacity, since the buffer has room for package fields the
        // frame may not use.
        for (int i = 0; i < raw.position(); i++)
        {
            check ^= raw.get(i);
        }
        raw.put(check);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x7E);
        for (int i = 0; i < raw.position(); i++)
        {
            byte b = raw.get(i);
            // 7D becomes 7D 01 and 7E becomes 7D 02, since b - 0x7C gives 1 or 2.
            if (b == 0x7D || b == 0x7E)
            {
                out.write(0x7D);
                out.write(b - 0x7C);
            }
            else
            {
                out.write(b);
            }
        }
        out.write(0x7E);
        return out.toByteArray();
    }


    /**
     * one reply, unescaped, its check code and body length checked; returned without markers and check code
     */
    private static byte[] reply(InputStream in) throws IOException
    {
        assertEquals(0x7E, in.read());
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int b = in.read(); b != 0x7E; b = in.read())
        {
            assertNotEquals("reply cut short", -1, b);
            // A 7D followed by 01 or 02 restores 7D or 7E.
            raw.write(b == 0x7D ? 0x7C + in.read() : b);
        }
        byte[] bs = raw.toByteArray();
        byte check = 0;
        for (int i = 0; i < bs.length - 1; i++)
        {
            check ^= bs[i];
        }
        assertEquals("check code of " + hex(bs), check, bs[bs.length - 1]);
        byte[] msg = Arrays.copyOf(bs, bs.length - 1);
        // A reply header without package fields is 12 bytes, and the low 10 bits of bytes 2 and 3
        // hold the body length, for example 0x0007 for the time reply.
        assertEquals("body length of " + hex(msg), msg.length - 12, ((msg[2] & 0x03) << 8) | (msg[3] & 0xFF));
        return msg;
    }


    private static String hex(byte[] bs)
    {
        // Reading the bytes as a positive number and padding to two digits per byte keeps leading
        // zero bytes, so {00, 05} gives "0005"; an empty array skips formatting.
        return bs.length == 0 ? "" : String.format("%0" + bs.length * 2 + "X", new BigInteger(1, bs));
    }


    private static byte[] concat(byte[] a, byte[] b)
    {
        byte[] ab = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, ab, a.length, b.length);
        return ab;
    }
}
