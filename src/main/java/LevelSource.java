import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Vector;


/**
 * The player's account (DCTreat.account) and the level source of the avatar: registration, the
 * name and code the service gave, the café level with its progress, and the café members' tracks
 * drawn on the carousel background. Kept in the record store "account".
 */
public final class LevelSource {
    public String accountCode = "";
    public String userId;
    public int accountState;
    private boolean registered;
    private String displayName = "";
    private String label;
    private int level;
    private int total;
    private int current;
    private boolean checked;
    private boolean pending;
    private Sprite[] images;
    private Vector tracks = new Vector();

    public final boolean isRegistered() {
        return registered;
    }

    public final String getDisplayName() {
        return displayName;
    }

    /**
     * Without a level from the service, the level follows the avatar's points against
     * GameController.levelTimes: 1 at the start, one more for each span passed, at most 5.
     */
    public final int getLevel() {
        if (registered) {
            return level;
        }
        int points = DCTreat.player == null ? 0 : DCTreat.player.getTotalScore();
        int reached = 1;
        // Index 0 of levelTimes is never read; each span from index 1 is spent in turn. With spans
        // 100 and 200, 250 points reaches level 2 with 150 current of 200 total.
        while (reached < 5 && points >= GameController.levelTimes[reached]) {
            points -= GameController.levelTimes[reached];
            reached++;
        }
        // getTotal and getCurrent call this for its side effect, since current and total are only
        // filled in here when unregistered.
        current = points;
        // At level 5 the total is 0 and current keeps all points left after the last span.
        total = reached < 5 ? GameController.levelTimes[reached] : 0;
        return reached;
    }

    public final int getTotal() {
        if (!registered) {
            getLevel();
        }
        return total;
    }

    public final int getCurrent() {
        if (!registered) {
            getLevel();
        }
        return current;
    }

    public final String getLabel() {
        return label;
    }

    /**
     * The first-run check: true when a registration was begun and not finished, so the program
     * offers to go on with it.
     */
    public final boolean check(boolean firstRun) {
        return pending && !registered;
    }

    public final boolean wasChecked() {
        return checked;
    }

    public final void setChecked(boolean c) {
        checked = c;
        save();
    }

    public final void setPending(boolean p) {
        pending = p;
        save();
    }

    /**
     * Makes the level icons and the progress bar, and keeps the sprite cache for the tracks.
     */
    public final void loadSprites(Sprite[] cache) {
        // This must run before readCafe, which hands this cache to every new track.
        images = cache;
        DCTreat.levelIconOn = new Sprite(Sprite.loadData(196620), false);
        DCTreat.levelIconOff = new Sprite(Sprite.loadData(196621), false);
        DCTreat.barEmpty = new Sprite(Sprite.loadData(196622), false);
        DCTreat.barFull = new Sprite(Sprite.loadData(196623), false);
        DCTreat.barLength = DCTreat.barEmpty.getWidth();
    }

    public final int getTrackCount() {
        return tracks.size();
    }

    public final LevelTrack getTrack(int i) {
        return (LevelTrack) tracks.elementAt(i);
    }

    /**
     * Takes what a service answer says of the account (user id, name, code, validation state)
     * and of its cafe, and stores the account. A user id means registered.
     */
    public final void readAccount(Hashtable answer) {
        // A user id only ever sets registered; no answer clears it here.
        if (answer.get("uid") != null) {
            userId = (String) answer.get("uid");
            registered = true;
            pending = false;
        }
        if (answer.get("nm") != null) {
            displayName = (String) answer.get("nm");
        }
        if (answer.get("code") != null) {
            accountCode = (String) answer.get("code");
        }
        if (answer.get("ast") != null) {
            accountState = ((Integer) answer.get("ast")).intValue();
        }
        readCafe(answer);
        save();
    }

    /**
     * The cafe's level and progress, and its members ("mb", tables "0", "1"...) as the tracks:
     * a member's track keeps the progress it had when the answer is behind it, and the player's
     * own track counts the avatar's points.
     */
    public final void readCafe(Hashtable answer) {
        if (answer.get("lv") != null) {
            level = ((Integer) answer.get("lv")).intValue();
            // When "lv" is present, "tt" and "cu" must be too, or the unboxing throws.
            total = ((Integer) answer.get("tt")).intValue();
            current = ((Integer) answer.get("cu")).intValue();
            label = (String) answer.get("cn");
        }
        Hashtable members = (Hashtable) answer.get("mb");
        if (members == null) {
            return;
        }
        Vector next = new Vector();
        // Members must be keyed "0" up to size-1 with no gaps, and each must carry a non-null
        // "nm"; a missing key or name throws.
        for (int i = 0; i < members.size(); i++) {
            Hashtable member = (Hashtable) members.get("" + i);
            String name = (String) member.get("nm");
            LevelTrack track = new LevelTrack(name, 0, true);
            track.setImages(images);
            track.setSource(this);
            if (member.get("gen") != null) {
                track.readFromTable(member, true);
            }
            // Progress from the old list passes over by name; if two old tracks share a name, both
            // merge in turn.
            for (int j = 0; j < tracks.size(); j++) {
                if (getTrack(j).getName().equals(name)) {
                    track.mergeFrom(getTrack(j));
                }
            }
            // Only the track named like the account takes the avatar's own points.
            if (name.equals(displayName) && DCTreat.player != null) {
                track.absorb(DCTreat.player);
            }
            next.addElement(track);
        }
        // The whole list is replaced, so members left out of the answer drop off.
        tracks = next;
    }

    public final String[] getMemberNames() {
        String[] names = new String[tracks.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = getTrack(i).getName();
        }
        return names;
    }

    public final void save() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeBoolean(registered);
            dos.writeUTF(displayName);
            dos.writeUTF(accountCode);
            // A null id is stored as an empty string, so after load userId is "" rather than null.
            dos.writeUTF(userId == null ? "" : userId);
            dos.writeInt(accountState);
            dos.writeInt(level);
            dos.writeInt(total);
            dos.writeInt(current);
            dos.writeBoolean(checked);
            dos.writeBoolean(pending);
            // The field order must match load exactly. A failed write is swallowed and leaves the
            // previous record.
            Resources.writeRecord("account", bos.toByteArray());
        } catch (Exception e) {
        }
    }

    /**
     * With no record, or one cut short, the fields not read keep their current values. Label and
     * tracks are not stored and come back only from the service.
     */
    public final void load() {
        byte[] data = Resources.readRecord("account");
        try {
            if (data != null) {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                registered = dis.readBoolean();
                displayName = dis.readUTF();
                accountCode = dis.readUTF();
                userId = dis.readUTF();
                accountState = dis.readInt();
                level = dis.readInt();
                total = dis.readInt();
                current = dis.readInt();
                checked = dis.readBoolean();
                pending = dis.readBoolean();
            }
        } catch (Exception e) {
        }
    }
}
