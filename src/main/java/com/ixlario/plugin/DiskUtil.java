/*
 * Reports how much free space, in whole megabytes, is available to the app on the filesystem that
 * holds the given path.
 */
package com.ixlario.plugin;

import android.os.Build;
import android.os.StatFs;

import java.math.BigInteger;

public class DiskUtil {
    private static final long MEGA_BYTE = 1048576L;
    
    @SuppressWarnings("deprecation")
    public static int GetAvailableSpace(String mPath) {
        StatFs stat = new StatFs(mPath);
        long availableBlocks, blockSize;
        
        // Before API 18 only the int getters exist; later the long variants avoid overflow on
        // large volumes.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            availableBlocks = stat.getAvailableBlocks();
            blockSize = stat.getBlockSize();
        } else {
            availableBlocks = stat.getAvailableBlocksLong();
            blockSize = stat.getBlockSizeLong();
        }
        
        BigInteger _availableBlocks = BigInteger.valueOf(availableBlocks);
        BigInteger _blockSize = BigInteger.valueOf(blockSize);
        BigInteger _megaByte = BigInteger.valueOf(MEGA_BYTE);
        
        // BigInteger keeps blocks times block size from overflowing. Example: 1,000,000 blocks of
        // 4096 bytes is 4,096,000,000 bytes, and dividing by 1,048,576 gives 3906 after the
        // fraction is dropped.
        return _availableBlocks.multiply(_blockSize).divide(_megaByte).intValue();
    }
}
