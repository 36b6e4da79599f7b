/*
 * Checks the loading and sorting rules of Inventory under Robolectric. CSV rows are written to
 * external storage through InventoryJobsTest.writeCsv and read by Inventory.load, which keeps only
 * well-formed rows and falls back to the backup file when the main file is missing. The comparator
 * tests build ListItem objects directly with the item helper and check ordering by count and by
 * name, including null entries.
 */
package com.belsarix.scanginebarcodesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InventoryRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void mounted() {
        // load reads its CSV from external storage, so each test reports that storage as mounted
        // first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void csvRowsNeedCodeTypeAndNameAndNumericCountAndPrice() throws Exception {
        // Row 1 is complete; row 2 stops after the name and still loads with count 0; row 3 has a
        // comma inside the name, which pushes the non-numeric text " 1L" into the count field; row
        // 4 has no type; row 5 stops after the type; row 6 has a non-numeric count. Only rows 1
        // and 2 survive.
        InventoryJobsTest.writeCsv("inventory.csv",
                "1,ITF,Milk,2,0.5,fresh",
                "2,ITF,Tea",
                "3,ITF,Milk, 1L,2,0.5,",
                "4,,Bread,1,1.0,",
                "5,ITF",
                "6,ITF,Jam,x,1.0,");
        Inventory inventory = new Inventory();
        assertTrue(inventory.load(context));
        assertEquals(2, inventory.size());
        ListItem milk = inventory.getItemByCode("1");
        assertEquals("Milk", milk.name);
        assertEquals("ITF", milk.barcodeType);
        assertEquals(2, milk.count);
        assertEquals(0.5, milk.price, 0.0);
        assertEquals("fresh", milk.info);
        assertEquals(0, inventory.getItemByCode("2").count);
        for (String dropped : new String[] {"3", "4", "5", "6"}) {
            assertNull(inventory.getItemByCode(dropped));
        }
    }

    @Test
    public void loadFallsBackToTheBackupAndAGoodLoadRewritesIt() throws Exception {
        InventoryJobsTest.writeCsv("inventory.bak", "7,ITF,Salt,3,0.2,");
        Inventory inventory = new Inventory();
        assertTrue(inventory.load(context));
        assertEquals("Salt", inventory.getItemByCode("7").name);

        // Once the main file exists, load reads it instead of the backup and replaces the earlier
        // items. Deleting the main file and still finding Rice shows that the good load copied it
        // into the backup.
        InventoryJobsTest.writeCsv("inventory.csv", "8,ITF,Rice,1,1.5,");
        assertTrue(inventory.load(context));
        assertNull(inventory.getItemByCode("7"));
        assertTrue(InventoryJobsTest.csv("inventory.csv").delete());
        assertTrue(inventory.load(context));
        assertEquals("Rice", inventory.getItemByCode("8").name);

        assertTrue(InventoryJobsTest.csv("inventory.bak").delete());
        // With neither file present, load reports failure and empties the inventory instead of
        // keeping the earlier items.
        assertFalse(inventory.load(context));
        assertEquals(0, inventory.size());
    }

    private static ListItem item(String name, int count) {
        ListItem item = new ListItem();
        item.name = name;
        item.count = count;
        return item;
    }

    @Test
    public void rankComparatorPutsTheHighestCountFirstAndNullsLast() {
        List<ListItem> items = new ArrayList<>();
        for (int i = 0; i < 100; i++) {
            // (i * 37) % 100 gives each count from 0 to 99 exactly once, because 37 and 100 share
            // no factor. The sorted list must therefore read 99 down to 0, with the null after
            // them.
            items.add(item("n" + i, (i * 37) % 100));
        }
        items.add(null);
        Collections.shuffle(items, new java.util.Random(1));
        items.sort(new RankComparator());
        for (int i = 0; i < 100; i++) {
            assertEquals(99 - i, items.get(i).count);
        }
        assertNull(items.get(100));
        // Equal counts compare as 0, so the comparator adds no tie-break by name.
        assertEquals(0, new RankComparator().compare(item("a", 3), item("b", 3)));
    }

    @Test
    public void nameComparatorIgnoresCaseAndPutsNullNamesLast() {
        // The expected order ignores case: apples, Bread, milk, then the item with a null name,
        // then the null element itself.
        List<ListItem> items = new ArrayList<>(Arrays.asList(item("milk", 0), item(null, 0), item("Bread", 0), item("apples", 0), null));
        items.sort(new NameComparator());
        assertEquals("apples", items.get(0).name);
        assertEquals("Bread", items.get(1).name);
        assertEquals("milk", items.get(2).name);
        assertNull(items.get(3).name);
        assertNull(items.get(4));
    }
}
