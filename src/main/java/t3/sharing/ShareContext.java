package t3.sharing;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Optional;

import app.sharing.SharedResourceItem;
import t3.common.account.AccountDetails;
import t3.team.ShareTarget;
import t3.utils.JsonUtils;

/**
 * A resource as the sharing service sends it: with the account that shared it, and for one in a
 * shared folder, the folder and the version it is at.
 */
public class ShareContext extends SharedResourceItem {
    private AccountDetails sender;
    /**
     * Not read from the JSON; SharingApi.getFolders sets it after reading, and updateResource
     * needs it.
     */
    private ShareTarget folder;
    private int version;

    /**
     * Reads a resource of the sharing service; its metadata is the resource itself.
     */
    public static ShareContext fromJson(JsonObject container) {
        // The inherited reader fills the base fields; the cast relies on it returning the
        // ShareContext it was given.
        ShareContext result = (ShareContext) fromJson(new ShareContext(), container);
        // A missing sender stays null.
        result.sender = Optional.ofNullable(JsonUtils.getElement(container, "sender"))
                .map(element -> new Gson().fromJson(element, AccountDetails.class)).orElse(null);
        // A missing version reads as 0.
        result.version = Optional.ofNullable(JsonUtils.getElement(container, "version")).map(JsonElement::getAsInt).orElse(0);
        // The resolution is the metadata object itself, so the metadata must be a ResourceItem or
        // this throws ClassCastException.
        result.setResolution((ResourceItem) result.getMetadata());
        return result;
    }

    public AccountDetails getSender() {
        return sender;
    }

    /**
     * @return the shared folder it lies in, or null for one shared on its own
     */
    public ShareTarget getFolder() {
        return folder;
    }

    public void setFolder(ShareTarget folder) {
        this.folder = folder;
    }

    /**
     * The version the sharing service holds, which a change must name.
     */
    public int getVersion() {
        return version;
    }
}
