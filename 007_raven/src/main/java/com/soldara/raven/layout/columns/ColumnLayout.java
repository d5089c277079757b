package com.soldara.raven.layout.columns;

import java.util.ArrayList;
import java.util.List;

/**
 * The visible (selected, in order) and the available (not selected) columns of a layout
 */
public class ColumnLayout {

  private final List<ColumnLayoutItem> visibleColumnLayoutItems;

  private final List<ColumnLayoutItem> availableColumnLayoutItems;

  public ColumnLayout(List<? extends ColumnLayoutItem> visibleColumnLayoutItems,
                      List<? extends ColumnLayoutItem> availableColumnLayoutItems) {
    // Copied, so later changes to the caller's lists do not reach this layout. The getters hand
    // out these copies themselves.
    this.visibleColumnLayoutItems = new ArrayList<>(visibleColumnLayoutItems);
    this.availableColumnLayoutItems = new ArrayList<>(availableColumnLayoutItems);
  }

  public List<ColumnLayoutItem> getVisibleColumnLayoutItems() {
    return visibleColumnLayoutItems;
  }

  public List<ColumnLayoutItem> getAvailableColumnLayoutItems() {
    return availableColumnLayoutItems;
  }
}
