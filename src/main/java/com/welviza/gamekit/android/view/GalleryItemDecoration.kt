/*
 * Places RecyclerView items in a row by setting each item's layout margins. Only the first item
 * gets a larger left margin, sized so that the whole row appears centred in the parent. The inset
 * is cached across calls together with the item count it was computed for.
 */
package com.welviza.gamekit.android.view

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.welviza.gamekit.R

class GalleryItemDecoration : RecyclerView.ItemDecoration() {

    /**
     * Cached left margin for the item at adapter position 0. A value of 0 means it has not been
     * computed yet.
     */
    private var mLeftPageVisibleWidth = 0

    /**
     * The adapter item count used for the cached inset. It stays null until an adapter reports a
     * count.
     */
    private var mItemCount: Int? = null

    /**
     * Re-read from the 18dp dimension on every call, so the initial 20 is never used for layout.
     */
    private var mPageMargin = 20

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        val itemCount = parent.adapter?.itemCount

        mPageMargin = view.context.resources.getDimension(R.dimen.gamekit_dimen_18dp).toInt()

        // The left inset is computed while it is still 0 or when the item count has changed, and
        // kept otherwise.
        if ((mLeftPageVisibleWidth == 0 || itemCount != mItemCount) && itemCount != null) {
            mItemCount = itemCount
            val viewParent = view.parent as View
            val parentVisibleWidth = (viewParent.width / 2).toFloat()
            val itemWidth = (itemCount * view.context.resources.getDimension(R.dimen.gamekit_dimen_120dp)) / 2
            val totalGap = (itemCount - 1) * mPageMargin
            // 计算左侧应该预留的空间，让其顶到父View的中间位置
            mLeftPageVisibleWidth = (parentVisibleWidth - (itemWidth + totalGap)).toInt()

            if (mLeftPageVisibleWidth < mPageMargin) {
                mLeftPageVisibleWidth = mPageMargin
            }
        }

        val position = parent.getChildAdapterPosition(view)
        val leftMargin = if (position == 0) {
            // 如果是第一个Item，不能用它自身的margin作为左侧预留空间
            mLeftPageVisibleWidth
        } else {
            // 如果不是第一个Item，用mPageMargin作为整个的Item布局的间距
            mPageMargin
        }

        // 重新设置Item的布局参数进行展示
        val params = view.layoutParams as RecyclerView.LayoutParams
        // Top and bottom margins are a fixed 10px and the right margin is always 0. Spacing comes
        // from these margins, not from outRect.
        params.setMargins(leftMargin, 10, 0, 10)
        view.layoutParams = params

        super.getItemOffsets(outRect, view, parent, state)
    }

}
