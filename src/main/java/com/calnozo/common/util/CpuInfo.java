/*
 * Measures the CPU from Linux sysfs and procfs files. A static initializer computes cpuSpeed once
 * at class load: it reads the highest cpu0 frequency that has recorded time, and falls back to the
 * first BogoMIPS value from /proc/cpuinfo when that read gives a negative result. getCpuCoreCount
 * separately counts the numbered cpu directories each time it is called.
 */
package com.calnozo.common.util;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class CpuInfo {

    public static final float cpuSpeed;

    public static int getCpuCoreCount() {
        try {
            // Only names such as cpu0 or cpu12 match, so sibling entries like cpufreq or cpuidle
            // are not counted. If listFiles returns null, the resulting exception makes the method
            // return 1.
            return new File("/sys/devices/system/cpu").listFiles(new FileFilter() {
                @Override
                public final boolean accept(File pathname) {
                    return pathname.getName().matches("cpu[0-9]+");
                }
            }).length;
        } catch (Exception e) {
            return 1;
        }
    }

    /**
     * Each line holds a frequency and a time, and only frequencies with a positive time count. The
     * frequency is divided by 1000, which gives MHz under the kernel's kHz format. For example,
     * "1500000 230" gives 1500.0. If no line qualifies, the result stays -1.
     */
    private static float readMaxCpuFrequency() {
        float maxFreq = -1f;
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile("/sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state", "r");
            String line;
            String[] lineParts;
            while ((line = raf.readLine()) != null) {
                lineParts = line.split("\\s+");
                if (lineParts.length >= 2 && Integer.parseInt(lineParts[1]) > 0) {
                    maxFreq = Math.max(maxFreq, (Integer.parseInt(lineParts[0]) / 1000f));
                }
            }
        } catch (Exception e) {
            // Any read or parse error discards a maximum found earlier, so the static initializer
            // falls back to BogoMIPS.
            maxFreq = -1f;
            e.printStackTrace();
        }

        if (raf != null) {
            try {
                raf.close();
            } catch (IOException ignore) {}
        }
        return maxFreq;
    }

    /**
     * Uses the first BogoMIPS line that contains a digit and returns 0 if none is found.
     */
    private static float readBogoMips() {
        float bogoMips = 0f;
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile("/proc/cpuinfo", "r");
            String line;
            while ((line = raf.readLine()) != null) {
                if (line.startsWith("BogoMIPS")) {
                    final int len = line.length();
                    // Starts scanning after the eight-letter key and skips to the first digit, so
                    // "BogoMIPS\t: 38.40" parses as 38.40.
                    int posNum = 8;
                    while (posNum < len && !Character.isDigit(line.charAt(posNum))) {
                        posNum++;
                    }
                    if (posNum < len) {
                        bogoMips = Float.parseFloat(line.substring(posNum));
                        break;
                    }
                }
            }
        } catch (IOException ignore) {}

        if (raf != null) {
            try {
                raf.close();
            } catch (IOException ignore) {}
        }
        return bogoMips;
    }

    static {
        // cpuSpeed is -1 only if both sources fail in a way that leaves no value. BogoMIPS returns
        // 0 rather than -1 when missing, so after the fallback the field is 0 or positive.
        float freq = readMaxCpuFrequency();
        if (freq < 0) {
            freq = readBogoMips();
        }
        cpuSpeed = freq;
    }
}
