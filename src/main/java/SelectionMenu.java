/**
 * Menu state created with index 0 whose labels are string values from the first block.
 * getFieldText maps fields 0, 1, 2, 3 and 4 to string indices 9, 10, 11, 12 and 6, and any other
 * field to 3. itemCount counts the first block's children.
 */
public final class SelectionMenu extends DocumentState {
    public SelectionMenu(ResourceSource resources) {
        super(resources, 0);
    }

    public final String getFieldText(int index) {
        int labelIndex;
        switch (index) {
        case 0:
            labelIndex = 9;
            break;
        case 1:
            labelIndex = 10;
            break;
        case 2:
            labelIndex = 11;
            break;
        case 3:
            labelIndex = 12;
            break;
        case 4:
            labelIndex = 6;
            break;
        default:
            labelIndex = 3;
        }
        return labelAt(labelIndex);
    }

    public final int itemCount() {
        return getFirstBlock().children.size();
    }

    public final String labelAt(int index) {
        return getStringValue(getFirstBlock(), getStringAt(index));
    }
}
