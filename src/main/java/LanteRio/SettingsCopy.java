/*
 * copy() and clone() both return a new SettingsCopy from the no-argument constructor.
 */
package LanteRio;

class SettingsCopy extends SettingsBase {
    @Override
    public SettingsBase copy() {
        return new SettingsCopy();
    }
    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }
}
