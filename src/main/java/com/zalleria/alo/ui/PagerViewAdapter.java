package com.zalleria.alo.ui;

import android.os.Bundle;
import android.os.Parcelable;

import com.zalleria.alo.manager.AndroidContext;

import java.util.ArrayList;
import java.util.Collections;

/**
 * PagerViewHolder를 이용한 ViewPager.
 */
public abstract class PagerViewAdapter<T extends ChatPagerViewHolder> extends FixedViewPagerAdapter<T> {

    // Holders.
    protected ArrayList<T> mPages = new ArrayList<T>();

    /**
     * 생성자.
     *
     * @param viewHolders The array of view holder to be used.
     */
    public PagerViewAdapter(T[] viewHolders) {
        // mPages is a separate list, so swap and move reorder it without changing the array passed
        // in.
        super(viewHolders);

        // 모든 페이지의 view holder를 보관함.
        for (T holder : viewHolders) {
            mPages.add(holder);
        }
    }

    @Override
    public int getCount() {
        return mPages.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes ViewPager drop a page whose holder is no longer in mPages. Otherwise
        // the page is placed at its current index, which is how swaps and moves take effect.
        int index = mPages.indexOf(object);
        if (index == -1) {
            return POSITION_NONE;
        } else {
            return index;
        }
    }



    @Override
    public T getViewHolder(int position) {
        // The default lookup applies the RTL mapping. With 3 pages in RTL mode, position 0 maps to
        // index 2.
        return getViewHolder(position, true);
    }

    @Override
    public T getViewHolder(int position, boolean rtl) {

        position = rtl ? getRtlPosition(position) : position;

        return mPages.get(position);
    }


    @Override
    public Parcelable saveState() {

        Bundle bundle = new Bundle(AndroidContext.instance().getApplication().getClassLoader());

        // restoreState reads with the same loop and key scheme, so page order and count must match
        // between save and restore.
        int count = mPages.size();

        for (int idx = 0; idx < count; idx++) {
            // Get the state from the child view's view holder.
            // 내부 view의 view holder로 부터 상태를 얻음.
            Parcelable childInstanceState = getViewHolder(idx).saveState();
            // Save the child's state inside the bundle.
            // Bundle안의 내부의 View 상태 저장.
            bundle.putParcelable(getInstanceStateKeyForPage(idx), childInstanceState);
        }

        return bundle;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {

        // 내부 View를 위해서 저장된 상태를 가져옴.
        // View saveState() 의 상태가 아니면 Adapter.saveState()의 상태 복원으로 간주함.
        if (state instanceof Bundle) {
            Bundle bundle = ((Bundle) state);

            int count = mPages.size();

            // The app class loader is set before getParcelable so that child state classes from
            // the app can be unmarshalled.
            bundle.setClassLoader(AndroidContext.instance().getApplication().getClassLoader());

            for (int i = 0; i < count; i++) {
                // Get the state for the child from the saved state.
                // 저장된 상태로 부터 child의 상태를 가져옴.
                Parcelable childInstanceState = bundle.getParcelable(getInstanceStateKeyForPage(i));

                // Restore the child's state from what's changed by routines.
                // 상태 변경으로부터 child의 restoreState() 호출.
                getViewHolder(i).restoreState(childInstanceState);
            }
        } else {
            super.restoreState(state, loader);
        }
    }

    @Override
    protected int getRtlPosition(int position) {

        if (AndroidContext.instance().isRtlMode()) {
            return mPages.size() - 1 - position;
        } else {
            return position;
        }
    }

    /**
     * Returns a key for the state Bundle for a view at given position.
     *
     * 주어진 위치의 View 상태를 Bundle 로 부터 찾아오기 위한 상태 Key를 반환함.
     *
     * @param position The position of the page.
     * @return Page position를 위한 Bundle key를 담고 있는 Bundle 안의 String id.
     */
    private String getInstanceStateKeyForPage(int position) {
        // The key is the canonical class name plus "_savedstate_" plus the position, e.g.
        // "<name>_savedstate_2". For an anonymous class the name part is "null".
        return mPages.get(position).getClass().getCanonicalName() + "_" + "savedstate_" + position;
    }

    /**
     * @param index Page Index.
     * @return {@code true} if index is within the range. {@code false} otherwise.
     */
    public boolean isValidIndex(int index) {

        if ((index < 0) || (index >= mPages.size())) {
            return false;
        } else {
            return true;
        }
    }

    public void swap(int i, int j) {

        // Out-of-range indices are silently ignored here, while moveTo throws.
        if (!(isValidIndex(i) && isValidIndex(j))) {
            return;
        }

        Collections.swap(mPages, i, j);
        notifyDataSetChanged();
    }

    /**
     * @param index Page Index.
     */
    public void moveToLast(int index) {
        moveTo(index, mPages.size() - 1);
    }

    /**
     * @param index Page Index.
     */
    public void moveToFirst(int index) {
        moveTo(index, 0);
    }

    /**
     * @param src  Source page.
     * @param dest Destination page.
     * @return The new position of this page.
     */
    public int moveTo(int src, int dest) {

        // Throws on an empty holder array or any out-of-range index.
        if ((((ChatPagerViewHolder[]) mViewHolders).length < 1) || !isValidIndex(src) || !isValidIndex(dest)) {
            throw new IllegalStateException();
        }

        // dest indexes the list after removal. [A,B,C] with moveTo(0, 2) becomes [B,C] and then
        // [B,C,A].
        T child = removeChildView(src);
        addChildView(child, dest);
        notifyDataSetChanged();

        return dest;
    }

    /**
     * @param index Page Index.
     * @return The removed child.
     */
    public T removeChildView(int index) {

        if (!isValidIndex(index)) {
            throw new IndexOutOfBoundsException();
        }

        // Neither removeChildView nor addChildView notifies the pager, so callers must call
        // notifyDataSetChanged as moveTo does.
        return mPages.remove(index);
    }

    /**
     * @param child 내부 View.
     * @param index 페이지 인덱스. 0 과 0보다 크고 getCount()-1까지의 값. 각각 좌측, 우측을 의미.
     */
    public void addChildView(T child, int index) {
        // index may equal the current size to append. Outside 0..size, List.add throws.
        mPages.add(index, child);
    }
}
