package t3.utils.gui.icons;

/**
 * The icons of the program; each is the PNG file of its name under t3/utils/icons.
 */
public enum IconType {
    ClosePanel,
    ShowPassword,
    HidePassword,
    Info,
    Warning,
    Error,
    Help,
    Privilege,
    Role,
    RoleCustom,
    UserColor,
    Connection,
    Bookmark,
    Folder,
    TickGreen,
    DeclineColour,
    SelectAll,
    DeselectAll;

    String getPath() {
        // The path is built from name(), so each constant must match its file name exactly, case
        // included.
        return "t3/utils/icons/" + name() + ".png";
    }
}
