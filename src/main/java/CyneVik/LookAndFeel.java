/*
 * Metal look and feel that, when given a non-null colour, replaces the system colour named info
 * with it and keeps every other Metal default.
 */
package CyneVik;

import java.awt.Color;

import javax.swing.UIDefaults;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.metal.MetalLookAndFeel;

public class LookAndFeel extends MetalLookAndFeel {

    Color background = null;

    public LookAndFeel(Color background) {
        this.background = background;
    }

    protected void initSystemColorDefaults(UIDefaults table) {
        super.initSystemColorDefaults(table);
        if (background != null) {
            table.put("info", new ColorUIResource(background));
        }
    }
}
