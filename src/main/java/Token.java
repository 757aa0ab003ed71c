/**
 * Holds a byte type with a byte array and an ObjectList owner.
 */
public final class Token {
    public byte type = -1;
    public byte[] data = null;
    public ObjectList owner = null;

    public Token(byte type) {
        this.type = type;
    }
}
