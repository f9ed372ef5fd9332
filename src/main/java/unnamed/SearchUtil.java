/*
 * Reports whether item's first match in array has a zero at the same index of flagArray.
 */
package unnamed;

public abstract class SearchUtil {


    public static boolean containsWithZeroFlag(String[] array,int[] flagArray,String item) {

        boolean result = false;

        for (int i = 0 ; i < array.length ; i ++) {
            if(item.equals(array[i])) {
                if(flagArray[i] == 0) { //found sth
                    result = true;
                }
                // The loop stops at the first match, so {"a","a"} with flags {1,0} gives false.
                break;
            }
        }

        return result;
    }
}
