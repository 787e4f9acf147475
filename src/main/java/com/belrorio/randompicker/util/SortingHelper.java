/*
 * Moves a proposed sort position forward until it differs from both reserved positions.
 */
package com.belrorio.randompicker.util;

public class SortingHelper {

    public static long getNewPosition(long newPosition, long previousCompletedType, long previousNotCompletedType) {
        // Example: 3 with reserved 3 and 4 becomes 4, then 5.
        if (newPosition == previousCompletedType || newPosition == previousNotCompletedType) {
            newPosition++;
            newPosition = getNewPosition(newPosition, previousCompletedType, previousNotCompletedType);
        }
        return newPosition;
    }
}
