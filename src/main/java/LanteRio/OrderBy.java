/*
 * Supplies sort items; QueryStatement returns its own sortItems list.
 */
package LanteRio;

import java.util.List;

public interface OrderBy {
    List<SortItem> getItems();
}
