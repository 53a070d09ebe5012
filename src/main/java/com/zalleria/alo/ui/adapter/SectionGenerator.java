package com.zalleria.alo.ui.adapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class generates the {@link SectionedAdapter.SectionHeader} objects for an items list and the generated list of SectionHeader and items.
 */
class SectionGenerator {

    /**
     * Returns the list of items and section headers to be passed to the adapter (mItems).
     * The section headers are determined based on the category by extracting categories from the Categorizable items.
     *
     * @param items The list of items from which the section headers are to be extracted
     * @return Returns the generated list of SectionHeader objects and the items objects
     */
    static List<Object> getSectionsForItems(List<? extends Categorizable> items) {

        // Get the list of categories and cache the section header index
        Map<Integer, String> sectionHeaderIndex = new HashMap<>();
        // The key is the header's position in the combined list: headers found so far plus the
        // item index. Example: categories A, A, B put A's header at 0 and B's at 1 + 2 = 3.
        String category = "";
        for (int i = 0; i < items.size(); i++) {
            category = items.get(i).getCategory();

            // Items must arrive grouped by category. A category that appears again later gets no
            // second header, so its items fall under the preceding header.
            if (!sectionHeaderIndex.containsValue(category))
                sectionHeaderIndex.put(sectionHeaderIndex.size() + i, category);
        }

        // Create a new items list for the adapter
        List<Object> adapterItems = new ArrayList<>();
        int numSections = 0;
        for (int i = 0; i < items.size() + sectionHeaderIndex.size(); i++) {
            if (sectionHeaderIndex.containsKey(i)) {
                adapterItems.add(new SectionedAdapter.SectionHeader(sectionHeaderIndex.get(i)));
                numSections++;
            } else {
                // Subtracting the headers already emitted maps back to the item index. An empty
                // item list returns an empty list.
                adapterItems.add(items.get(i - numSections));
            }
        }
        return adapterItems;
    }

}
