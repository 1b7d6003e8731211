/*
 * Flattens sections and their items into the single position range a list view asks for. Each
 * section takes one header row plus its items. Every flat position is mapped back through locate
 * to a section and an in-section offset, where -1 means the header. Headers get their own view
 * type so recycled views never cross between headers and items.
 */
package koc.common.module;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * 分组适配器: 每组先是组头, 后面是该组的条目
 */
public abstract class Module_SectionedBaseAdapter extends BaseAdapter {
	public abstract Object getItem(int section, int position);

	public abstract long getItemId(int section, int position);

	public abstract int getSectionCount();

	public abstract int getCountForSection(int section);

	public abstract View getItemView(int section, int position, View convertView, ViewGroup parent);

	public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

	@Override
	public final int getCount() {
		int count = 0;
		// The +1 per section is its header row, so a section with zero items still occupies one
		// position.
		for (int i = 0; i < getSectionCount(); i++) count += getCountForSection(i) + 1;
		return count;
	}

	@Override
	public final Object getItem(int position) {
		int[] at = locate(position);
		return at[1] < 0 ? null : getItem(at[0], at[1]);
	}

	@Override
	public final long getItemId(int position) {
		int[] at = locate(position);
		return at[1] < 0 ? -1 : getItemId(at[0], at[1]);
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		int[] at = locate(position);
		return at[1] < 0 ? getSectionHeaderView(at[0], convertView, parent) : getItemView(at[0], at[1], convertView, parent);
	}

	@Override
	public int getItemViewType(int position) {
		// Headers are type 1 and items type 0, matching the two types reported below.
		return isSectionHeader(position) ? 1 : 0;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	public boolean isSectionHeader(int position) {
		return locate(position)[1] < 0;
	}

	public int getSectionForPosition(int position) {
		return locate(position)[0];
	}

	/** {组号, 组内位置}, 组头的组内位置为 -1 */
	private int[] locate(int position) {
		int section = 0;
		// The final section is never skipped, so any remaining position lands in it. Example with
		// counts 2 and 3: position 3 exceeds 2, becomes 0 in section 1, and returns {1, -1}, the
		// header; position 2 returns {0, 1}.
		for (int count; section < getSectionCount() - 1 && position > (count = getCountForSection(section)); section++)
			position -= count + 1;
		return new int[] { section, position - 1 };
	}
}
