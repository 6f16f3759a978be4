// Stand-in for the phone's own application manager, which can't be had off the phone.
// It installs a suite by writing its JAD and JAR into the folder named by the system
// property jam.install.dir (default "installed").
package com.nokia.mid.impl.isa.jam;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Jam
{
    // On the phone this picks the wired HTTP bearer; here there is one network path
    public static void http_media_set_wire()
    {
    }

    public static void install_appl(byte [] jad, int jadSize, byte [] jar, int jarSize)
    {
        String JadString = new String(jad, 0, jadSize);
        String name = "MIDlet";
        int i = JadString.indexOf("MIDlet-Name:");
        if (i >= 0) {
            int j = JadString.indexOf('\n', i);
            if (j < 0) {
                j = JadString.length();
            }
            name = JadString.substring(i + 12, j).trim();
        }

        String dirname = System.getProperty("jam.install.dir");
        File dir = new File(dirname != null ? dirname : "installed");
        dir.mkdirs();
        try {
            write(new File(dir, name + ".jad"), jad, jadSize);
            write(new File(dir, name + ".jar"), jar, jarSize);
            System.out.println("Jam: installed " + name + " in " + dir.getAbsolutePath());
        }
        catch (IOException e) {
            System.out.println("Jam: installing " + name + " failed: " + e);
        }
    }

    private static void write(File file, byte [] data, int size) throws IOException
    {
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data, 0, size);
        }
        finally {
            out.close();
        }
    }
}
