/*
 * Tracks, for each RecyclerView ViewHolder, a pooled InfoRecord holding flag bits and the item
 * info captured before and after layout, plus a map from long keys to old changed holders. The
 * four record add methods create a record on first use and OR in their flag. popFromPreLayout and
 * popFromPostLayout take info back out and recycle the record once neither info bit remains.
 * process drains the whole map, picks at most one callback per holder from its flags, and recycles
 * the records into a pool that keeps at most 20.
 */
package unnamed;

import android.support.v4.util.ArrayMap;
import android.support.v4.util.LongSparseArray;
import android.support.v4.util.Pools;
import android.support.v7.widget.RecyclerView;

public class ViewInfoStore {

    // record flags: 1 disappeared in layout, 2 appeared in pre-layout, 4 has pre-layout info, 8 has post-layout info
    final ArrayMap<RecyclerView.ViewHolder, InfoRecord>
            mLayoutHolderMap = new ArrayMap<>();
    /**
     * Clears the state.
     */
    public void clear() {
        // Drops the records without returning them to the pool.
        mLayoutHolderMap.clear();
        mOldChangedHolders.clear();
    }

    /**
     * Takes the pre (4) or post (8) layout info of a ViewHolder and clears that flag;
     * the record is recycled once neither flag is left.
     */
    private RecyclerView.ItemAnimator.ItemHolderInfo popFromLayoutStep(RecyclerView.ViewHolder holder, int flag) {
        RecyclerView.ItemAnimator.ItemHolderInfo info = null;
        // An unknown holder, or a record without the requested bit, yields null and leaves the map
        // unchanged.
        int index = mLayoutHolderMap.indexOfKey(holder);
        if (index >= 0) {
            InfoRecord record = mLayoutHolderMap.valueAt(index);
            if (record != null && (record.flags & flag) != 0) {
                record.flags &= ~flag;
                if (flag == 4) {
                    info = record.preInfo;
                } else {
                    // Another flag throws only if the record has that bit set, and only after the
                    // bit has been cleared.
                    if (flag != 8) {
                        throw new IllegalArgumentException("Must provide flag PRE or POST");
                    }
                    info = record.postInfo;
                }
                // 0xc is 4|8. E.g. flags 13 (1|4|8) popped with 4 leave 9, which still has bit 8,
                // so the record stays; popping 8 next leaves 1, so the record is removed and
                // recycled although bit 1 is set.
                if ((record.flags & 0xc) == 0) {
                    mLayoutHolderMap.removeAt(index);
                    InfoRecord.recycle(record);
                }
            }
        }
        return info;
    }

    public RecyclerView.ViewHolder getFromOldChangeHolders(long key) {
        // Returns null when nothing is stored under the key.
        return mOldChangedHolders.get(key);
    }

    public void addToOldChangeHolders(long key, RecyclerView.ViewHolder holder) {
        // Replaces any holder already stored under the same key.
        mOldChangedHolders.put(key, holder);
    }

    public void addToPreLayout(RecyclerView.ViewHolder holder, RecyclerView.ItemAnimator.ItemHolderInfo info) {
        // Reuses an existing record, so bit 4 joins any flags already set; a second call replaces
        // preInfo.
        InfoRecord record = mLayoutHolderMap.get(holder);
        if (record == null) {
            record = InfoRecord.obtain();
            mLayoutHolderMap.put(holder, record);
        }
        record.preInfo = info;
        record.flags |= 4;
    }

    /**
     * Hands every stored ViewHolder to the callback according to its flags and empties the store.
     */
    public void process(OnProcessCallback callback) {
        // Walks backwards so removeAt(i) does not shift the entries still to be visited.
        for (int i = mLayoutHolderMap.size() - 1; i >= 0; i--) {
            RecyclerView.ViewHolder holder = mLayoutHolderMap.keyAt(i);
            InfoRecord record = mLayoutHolderMap.removeAt(i);
            // Bits 1 and 2 together skip the animation, as does bit 1 without pre-layout info
            // below.
            if ((record.flags & 3) == 3) {
                callback.skipAnimation(holder);
            } else if ((record.flags & 1) != 0) {
                if (record.preInfo == null) {
                    callback.skipAnimation(holder);
                } else {
                    callback.processDisappeared(holder, record.preInfo, record.postInfo);
                }
            } else if ((record.flags & 0xe) == 14) {
                callback.processAppeared(holder, record.preInfo, record.postInfo);
            } else if ((record.flags & 0xc) == 12) {
                callback.processPersistent(holder, record.preInfo, record.postInfo);
            } else if ((record.flags & 4) != 0) {
                // Pre-layout info without post-layout info is reported as disappeared, with null
                // post info.
                callback.processDisappeared(holder, record.preInfo, null);
            } else if ((record.flags & 8) != 0) {
                // Reached with bit 8 but not bit 4; preInfo is the value stored by
                // addToAppearedInPreLayoutHolders if bit 2 is set, otherwise null.
                callback.processAppeared(holder, record.preInfo, record.postInfo);
            } else if ((record.flags & 2) != 0) {
            }
            // The record is reset and returned to the pool after dispatch; the info objects passed
            // to the callback are only unlinked from it.
            InfoRecord.recycle(record);
        }
    }

    public boolean isDisappearing(RecyclerView.ViewHolder holder) {
        InfoRecord record = mLayoutHolderMap.get(holder);
        return record != null && (record.flags & 1) != 0;
    }

    public RecyclerView.ItemAnimator.ItemHolderInfo popFromPreLayout(RecyclerView.ViewHolder holder) {
        return popFromLayoutStep(holder, 4);
    }

    public void clearRecordPool() {
        InfoRecord.drainPool();
    }

    public void addToAppearedInPreLayoutHolders(RecyclerView.ViewHolder holder, RecyclerView.ItemAnimator.ItemHolderInfo info) {
        // Stores preInfo like addToPreLayout but sets bit 2 instead of 4, so popFromPreLayout does
        // not return this info.
        InfoRecord record = mLayoutHolderMap.get(holder);
        if (record == null) {
            record = InfoRecord.obtain();
            mLayoutHolderMap.put(holder, record);
        }
        record.flags |= 2;
        record.preInfo = info;
    }

    public RecyclerView.ItemAnimator.ItemHolderInfo popFromPostLayout(RecyclerView.ViewHolder holder) {
        return popFromLayoutStep(holder, 8);
    }

    public void addToPostLayout(RecyclerView.ViewHolder holder, RecyclerView.ItemAnimator.ItemHolderInfo info) {
        InfoRecord record = mLayoutHolderMap.get(holder);
        if (record == null) {
            record = InfoRecord.obtain();
            mLayoutHolderMap.put(holder, record);
        }
        record.postInfo = info;
        record.flags |= 8;
    }

    public boolean isInPreLayout(RecyclerView.ViewHolder holder) {
        InfoRecord record = mLayoutHolderMap.get(holder);
        return record != null && (record.flags & 4) != 0;
    }

    public void addToDisappearedInLayout(RecyclerView.ViewHolder holder) {
        // Sets only bit 1; any info already stored is kept.
        InfoRecord record = mLayoutHolderMap.get(holder);
        if (record == null) {
            record = InfoRecord.obtain();
            mLayoutHolderMap.put(holder, record);
        }
        record.flags |= 1;
    }

    /**
     * Pooled record of a ViewHolder's flags and its pre- and post-layout info.
     */
    static class InfoRecord {
        /**
         * Keeps at most 20 released records; a record released while the pool is full is not kept.
         */
        static Pools.Pool<InfoRecord> pool = new Pools.SimplePool<>(20);
        int flags;
        RecyclerView.ItemAnimator.ItemHolderInfo preInfo;
        RecyclerView.ItemAnimator.ItemHolderInfo postInfo;

        private InfoRecord() {
        }

        static InfoRecord obtain() {
            // acquire returns null when the pool is empty, and a new record is then allocated.
            InfoRecord record = pool.acquire();
            return record == null ? new InfoRecord() : record;
        }

        static void recycle(InfoRecord record) {
            // Reset before release so a reused record starts with no flags and no info.
            record.flags = 0;
            record.preInfo = null;
            record.postInfo = null;
            pool.release(record);
        }

        /**
         * Acquires until the pool is empty, discarding each pooled record.
         */
        static void drainPool() {
            while (pool.acquire() != null);
        }
    }

    /**
     * Long-keyed holders, kept apart from the record map; clear empties them all, and
     * removeViewHolder removes a single holder.
     */
    final LongSparseArray<
            RecyclerView.ViewHolder> mOldChangedHolders = new LongSparseArray<>();

    /**
     * Removes a ViewHolder from all mappings.
     *
     * @param holder ViewHolder which is being removed from the RecyclerView.
     */
    public void removeViewHolder(RecyclerView.ViewHolder holder) {
        // Compares by identity from the end and stops at the first match, so a holder stored under
        // two keys keeps its other entry.
        for (int i = mOldChangedHolders.size() - 1; i >= 0; i--) {
            if (holder == mOldChangedHolders.valueAt(i)) {
                mOldChangedHolders.removeAt(i);
                break;
            }
        }
        // Removes the record whatever its flags and returns it to the pool.
        InfoRecord info = mLayoutHolderMap.remove(holder);
        if (info != null) {
            InfoRecord.recycle(info);
        }
    }

    /**
     * Clears flag 1 of the ViewHolder's record, if it has one.
     *
     * @param holder The ViewHolder whose flag should be removed.
     */
    public void removeFlagAppearedInPreLayout(RecyclerView.ViewHolder holder) {
        // A holder with no record is ignored and no record is created.
        InfoRecord record = mLayoutHolderMap.get(holder);
        if (record == null) {
            return;
        }
        // Other bits and the stored info stay, so the record remains in the map.
        record.flags &= ~1;
    }

    /**
     * @see #removeFlagAppearedInPreLayout(RecyclerView.ViewHolder)
     */
    public void onViewDetached(RecyclerView.ViewHolder viewHolder) {
        removeFlagAppearedInPreLayout(viewHolder);
    }

    /**
     * Receives each processed ViewHolder with its layout info.
     */
    public interface OnProcessCallback {
        /**
         * Called by process when bits 1 and 2 are both set, or when bit 1 has no pre-layout info.
         */
        void skipAnimation(RecyclerView.ViewHolder viewHolder);

        /**
         * postInfo is null when the record had pre-layout info only.
         */
        void processDisappeared(
                RecyclerView.ViewHolder viewHolder, RecyclerView.ItemAnimator.ItemHolderInfo preInfo,
                RecyclerView.ItemAnimator.ItemHolderInfo postInfo);

        void processAppeared(RecyclerView.ViewHolder viewHolder, RecyclerView.ItemAnimator.ItemHolderInfo preInfo,
                         RecyclerView.ItemAnimator.ItemHolderInfo info);

        /**
         * Called for records with bits 4 and 8 but neither bit 1 nor bit 2.
         */
        void processPersistent(RecyclerView.ViewHolder disappearedHolder,
                                                RecyclerView.ItemAnimator.ItemHolderInfo preInfo,
                                                RecyclerView.ItemAnimator.ItemHolderInfo postInfo);
    }
}
