package cn.jt.server.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.log4j.Logger;

public class Hex2Image
{
    private static final Logger log = Logger.getLogger(Hex2Image.class);


    /**
     * writes the bytes that hexStr holds to the file at path, making its folder
     */
    public void saveToImgFile(String hexStr, String path)
    {
        File file = new File(path);
        try
        {
            // getAbsoluteFile gives a bare file name like "a.jpg" a parent folder; getParentFile
            // alone would return null for it.
            file.getAbsoluteFile().getParentFile().mkdirs();
            Files.write(file.toPath(), HexUtil.hexStr2Bytes(hexStr));
        }
        catch (IOException e)
        {
            log.error("save image failed: " + path, e);
        }
    }
}
