package net.zalnorio.mobilocker.helper.app;

import net.zalnorio.mobilocker.helper.debug.Logger;

public class Version {
    public static final String TAG = "Version";

    /**
     * compares version without suffix.
     * @param version1 Version number
     * @param version2 Version number
     * @return true if version1 is higher than version2
     */
    public static boolean isVersionHigher(String version1, String version2){

        String[] split1;
        split1 = version1.split("\\.");

        String[] split2;
        split2 = version2.split("\\.");

        // we will always ignore any version extra string, ie: 1.23.1f
        for (int i=0; i < Math.min(split1.length, split2.length); i++){
            try{
                int v1 = Integer.parseInt(split1[i]);
                int v2 = Integer.parseInt(split2[i]);
                if (v1 > v2){
                    return true;
                } else if (v1 < v2){
                    return false;
                }
            } catch (Exception e){
                Logger.log(TAG, e);
            }
        }

        return false;
    }
}
