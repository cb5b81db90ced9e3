/*
 * Small numeric helpers: a float hypotenuse, Euclid's gcd, a random permutation of indices, and
 * integer and long signum.
 */
package com.calnozo.common.util;

import java.util.Random;

public final class MathUtils
{
    public static float hypot(float dX, float dY)
    {
        // Squares in double so large floats do not overflow before the square root.
        return (float)Math.sqrt((double)dX*dX+(double)dY*dY);
    }

    /**
     * Euclid's algorithm: gcd(12,18) takes a,b through 18,12 then 12,6 then 6,0 and returns 6.
     * gcd(0,0) is 0.
     */
    public static int gcd(int a, int b)
    {
        while (b!=0)
        {
            int t=a%b;
            a=b;
            b=t;
        }
        return a;
    }

    public static int[] shuffledIndices(Random rnd, int length)
    {
        final int[] result=new int[length];
        for (int i=0; i<length; ++i) result[i]=i;
        // Fisher–Yates: for each i from length down to 2 it picks an index in [0,i) and swaps it
        // with position i-1. The swap is skipped when the index already is i-1, and lengths 0 and
        // 1 return the identity.
        for (int i=length; i>=2; )
        {
            int index=rnd.nextInt(i);
            --i;
            int t=result[index];
            if (index<i)
            {
                result[index]=result[i];
                result[i]=t;
            }
        }
        return result;
    }

    public static int signum(int i)
    {
        if (i>0) return 1;
        if (i<0) return -1;
        return 0;
    }

    public static int signum(long i)
    {
        if (i>0) return 1;
        if (i<0) return -1;
        return 0;
    }
}
