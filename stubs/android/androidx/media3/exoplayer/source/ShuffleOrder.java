/*
 * Stand-in for media3 (androidx.media3.exoplayer.source.ShuffleOrder; not served by any reachable
 * registry): the order the playlist's indices play in while shuffle is on. The player inserts new
 * indices at random places and drops removed ones; DefaultShuffleOrder can also be given an exact
 * order.
 */
package androidx.media3.exoplayer.source;

import androidx.media3.common.C;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * This stub declares only these seven methods, while media3's ShuffleOrder also declares
 * cloneAndClear. Its DefaultShuffleOrder also lacks the constructor that takes only a length,
 * which media3 provides.
 */
public interface ShuffleOrder {
    int getLength();
    int getNextIndex(int index);
    int getPreviousIndex(int index);
    int getFirstIndex();
    int getLastIndex();
    ShuffleOrder cloneAndInsert(int insertionIndex, int insertionCount);
    ShuffleOrder cloneAndRemove(int indexFrom, int indexToExclusive);

    class DefaultShuffleOrder implements ShuffleOrder {
        private final Random random;
        private final int[] shuffled;
        private final int[] indexInShuffled;

        /** A random order of 0 until length. */
        public DefaultShuffleOrder(int length, long randomSeed) { this(randomOrder(length, new Random(randomSeed)), new Random(randomSeed)); }

        /** Exactly this order; it must hold each index from 0 until its length once. */
        public DefaultShuffleOrder(int[] shuffledIndices, long randomSeed) { this(shuffledIndices.clone(), new Random(randomSeed)); }

        private DefaultShuffleOrder(int[] shuffled, Random random) {
            this.random = random;
            this.shuffled = shuffled;
            indexInShuffled = new int[shuffled.length];
            for (int position = 0; position < shuffled.length; position++) {
                int index = shuffled[position];
                if (index < 0 || index >= shuffled.length) throw new IllegalArgumentException("Invalid shuffle index " + index);
                indexInShuffled[index] = position;
            }
        }

        private static int[] randomOrder(int length, Random random) {
            int[] order = new int[length];
            for (int i = 0; i < length; i++) {
                int swap = random.nextInt(i + 1);
                order[i] = order[swap];
                order[swap] = i;
            }
            return order;
        }

        @Override public int getLength() { return shuffled.length; }

        @Override public int getNextIndex(int index) {
            int position = indexInShuffled[index] + 1;
            return position < shuffled.length ? shuffled[position] : C.INDEX_UNSET;
        }

        @Override public int getPreviousIndex(int index) {
            int position = indexInShuffled[index] - 1;
            return position >= 0 ? shuffled[position] : C.INDEX_UNSET;
        }

        @Override public int getFirstIndex() { return shuffled.length > 0 ? shuffled[0] : C.INDEX_UNSET; }

        @Override public int getLastIndex() { return shuffled.length > 0 ? shuffled[shuffled.length - 1] : C.INDEX_UNSET; }

        @Override public ShuffleOrder cloneAndInsert(int insertionIndex, int insertionCount) {
            List<Integer> order = new ArrayList<>();
            for (int index : shuffled) order.add(index >= insertionIndex ? index + insertionCount : index);
            for (int i = 0; i < insertionCount; i++) order.add(random.nextInt(order.size() + 1), insertionIndex + i);
            return new DefaultShuffleOrder(toArray(order), new Random(random.nextLong()));
        }

        @Override public ShuffleOrder cloneAndRemove(int indexFrom, int indexToExclusive) {
            int count = indexToExclusive - indexFrom;
            List<Integer> order = new ArrayList<>();
            for (int index : shuffled) {
                if (index < indexFrom) order.add(index);
                else if (index >= indexToExclusive) order.add(index - count);
            }
            return new DefaultShuffleOrder(toArray(order), new Random(random.nextLong()));
        }

        private static int[] toArray(List<Integer> order) {
            int[] result = new int[order.size()];
            for (int i = 0; i < result.length; i++) result[i] = order.get(i);
            return result;
        }
    }
}
