/*
 * Checks DatabaseManager's table 48 with ImpsMapping rows: a bulk insert, load-all, IFSC and NBIN
 * look-ups by bank name, then delete-all and a single insert.
 */
package com.ralvario.finosdk.models.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImpsMappingTableTest {

    /** The bank master cache (table 48) through greenDAO: insert, look-ups by bank name, replace. */
    @Test
    public void bankMasterIsStoredLookedUpAndReplaced() {
        DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
        // The second row leaves several nullable fields null, so the read-back can show that null
        // is kept apart from false.
        db.insertAll(48, new ArrayList<>(Arrays.asList(
                new ImpsMapping("SBIN0000001", 1, 0, "State Bank", true, 1, "SBIN0000001", true, 607094, true, 607094),
                new ImpsMapping("HDFC0000002", 0, 1, "HDFC Bank", null, 0, null, false, 607027, false, null))));

        List<?> rows = db.loadAll(48);
        assertEquals(2, rows.size());
        // Index 1 is the second inserted row, so this relies on loadAll returning rows in
        // insertion order.
        ImpsMapping second = (ImpsMapping) rows.get(1);
        assertEquals("HDFC Bank", second.getBankName());
        assertEquals(null, second.getIsActive());
        assertEquals(Boolean.FALSE, second.getAepsStatus());
        // A % in the name matches as a wildcard, and the look-up returns IFSC strings.
        assertEquals(Arrays.asList("SBIN0000001"), db.getIfscByBankName("State%"));
        // The NBIN comes back as a string although the row was built with an int.
        assertEquals(Arrays.asList("607027"), db.getNbinByBankName("HDFC Bank"));
        // No match gives an empty list, not null.
        assertTrue(db.getIfscByBankName("Other Bank").isEmpty());

        // deleteAll empties the table, so the single insert that follows leaves exactly one row.
        db.deleteAll(48);
        db.insertEntity(48, new ImpsMapping("UTIB0000003", 1, 1, "Axis Bank", true, 1, "UTIB0000003", true, 607153, true, 607153));
        assertEquals(1, db.loadAll(48).size());
    }
}
