/**
 * PlayerState with a second position, speed and an alive flag, all starting at zero or false.
 */
public final class Projectile extends PlayerState {

	public short posX2;

	public short posY2;

	public short speed2;

	public boolean alive;

	public Projectile() {
		posX2 = 0;
		posY2 = 0;
		speed2 = 0;
		alive = false;
	}
}
