/*
 * Holds a 16 by 64 array of IntGrid; the instance initializer fills every slot, so none is null.
 */
package app.tables;

public class TableGrid {
    public IntGrid[][] tables = new IntGrid[16][64];

    {
        for(int i = 0; i < tables.length; i++) {
            for(int j = 0; j < tables[i].length; j++) {
                tables[i][j] = new IntGrid();
            }
        }
    }
}
