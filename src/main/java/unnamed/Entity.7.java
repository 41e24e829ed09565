package unnamed;

public final class Entity implements Config {

	int type;
	int owner;
	int flags;
	int posX;
	int posY;
	int timer;
	int state;

	private int timer2;
	byte[] attrs;
	short[] stats;
	int[] params;

	private int[] pathBuffer;
	private short lastTarget = -1;
	private short nextIndex = -1;
	Entity target;
	short delay;
	int typeIndex;
	int mapX;
	int mapY;
	private static int[] flagTable = { 0, 0, 1, 1, 1, 0, 0, 0, 0, 0 };
	private static int[] animTable2 = { 0x17, 4, 4, 0x17, 4, 4, 4 };
	public static final int[] animFramesA;
	public static final int[] animFramesB;
	private static int[][] animTable;
	private static byte[][][] spriteData;
	private static byte[] codesA;
	private static byte[] byteData;
	private static int[] levelIndex;
	private static byte[] animSteps;
	private static byte[] altSpriteData;
	private static byte[][] byteTable;
	private static byte[][] bossCreature;
	private static byte[] buffer;
	private static byte[][] directionTable2;
	private static short[][] cursorSheet;
	private static int[] cellIndex;

	public final void handleCommand(int cmd) {
		// Every command needs a target; without one, the selection is cleared.
		if (Game.target == null) {
			Game.setSelection(-1, 0);
			return;
		}
		faceTowards(Game.target.posX, Game.target.posY);
		if (cmd != 25 && cmd != 23 && cmd != 24) {
			if (cmd == 27) {
				if (Game.target.type == 9) {
					Game.target.setOrder(12);
					Game.target.stats[9] = 100;
					Game.target.updateMenu(false);
					Game.target = null;
					Game.addCounter(5, -1);
					Entity ent;
					(ent = Game.createEntity(13)).setup(Game.player2.posX, Game.player2.posY - 37, 10, 0x1d1);
					ent.setAnim(-1, 2, 1);
					Game.addEntity(ent);
					return;
				}
			} else if (cmd == 26) {
				if (Game.target.type == 9) {
					Game.target.stats[9] = 100;
					Game.target.stats[6] = Game.target.stats[9];
					Game.addCounter(2, -1);
					Entity obj;
					(obj = Game.createEntity(13)).setup(Game.player2.posX, Game.player2.posY - 74, 10, 0x1ce);
					obj.setAnim(-1, 2, 1);
					Game.addEntity(obj);
				} else
				if (Game.target.type == 35) {
					Entity obj1;
					(obj1 = Game.target).stats[22] = obj1.stats[20];
					obj1.setState3(11);
					obj1.attrs[1] = 60;
					obj1.enterArena();
					Entity obj2;
					(obj2 = Game.createEntity(13)).setup(Game.player2.posX, Game.player2.posY - 37, 10, 0x274);
					obj2.setAnim(-1, 0, 0);
					Game.addEntity(obj2);
				}
				// Game.target is nulled after use so later code in this call does not act on it
				// again.
				if (Game.target != null) {
					Game.target.updateMenu(false);
					Game.target = null;
					return;
				}
			} else if (cmd == 16) {
				setState(3);
				params[2] = cmd;
				Game.target.updateMenu(false);
				Game.resetCounter();
				if (Game.target.type == 19 && Game.target.stats[0] != -1) {
					Game.sendValue(Game.target.stats[0], 0);
					return;
				}
			} else {
				if (cmd == 28) {
					// Only attrs[1] == 10 spawns anything; command 28 returns either way.
					switch (Game.target.attrs[1]) {
					case 10: {
						Game.addCounter(22, -1);
						int spawnX = Game.target.posX;
						int spawnY = Game.target.posY;
						Entity spawned = Game.getSlotFor(Game.newEntityId(2));
						spawned.typeIndex = 52;
						spawned.posX = spawnX;
						spawned.posY = spawnY;
						spawned.attrs[0] = 0;
						spawned.attrs[1] = 11;
						spawned.attrs[2] = 0;
						spawned.attrs[3] = 11;
						spawned.attrs[5] = 9;
						spawned.stats[2] = 0;
						spawned.stats[3] = 0;
						spawned.stats[4] = 0;
						spawned.stats[5] = 0;
						spawned.params[10] = 0;
						spawned.attrs[9] = 0;
						spawned.attrs[10] = 0;
						spawned.stats[1] = 0;
						spawned.stats[6] = -1;
						spawned.stats[7] = -1;
						spawned.stats[0] = -1;
						spawned.timer = 1;
						spawned.state = Integer.MIN_VALUE;
						spawned.applyOrder(0);
						Game.target.updateMenu(false);
						Game.target = null;
						break;
					}
					default:
						break;
					}
					return;
				}
				if (cmd != 11 && cmd != 19 && cmd != 18) {
					if (cmd == 8 || cmd == 9) {
						// attrs[6] becomes 4 once bestM reaches 200, otherwise 6.
						if (Game.bestM >= 200)
							attrs[6] = 4;
						else
							attrs[6] = 6;
						if (Game.target.type == 12)
							setState(6);
						else
						if (state != 6 && state != 3)
							setState(3);
						params[2] = cmd;
						params[4] = Game.target.posX;
						params[5] = Game.target.posY;
						params[3] = 0xffffff;
						Game.setPressedKey(Game.frameFor(cmd));
						return;
					}
					if ((Game.frameFor(cmd) & 0x7fffff) != 0) {
						if (state != 6 && state != 3)
							setState(3);
						params[2] = cmd;
						params[4] = Game.target.posX;
						params[5] = Game.target.posY;
						params[3] = 0xffffff;
						Game.setPressedKey(Game.frameFor(cmd));
					}
				} else {
					if (state != 6 && state != 3)
						setState(3);
					params[2] = cmd;
					params[4] = Game.target.posX;
					params[5] = Game.target.posY;
					params[3] = 0xffffff;
					if (cmd != 18)
						Game.target.updateMenu(false);
					if (cmd == 19) {
						Game.resume();
						return;
					}
					if (cmd == 11) {
						Game.fireShot();
						return;
					}
					if (cmd == 18) {
						Game.resetGame();
						return;
					}
				}
			}
		} else {
			if (cmd == 25 && Game.target.type == 9) {
				if (Game.target.state != 3) {
					int worker_id;
					// Integer.MIN_VALUE means the lookup found nothing, so stats[15] is used
					// instead.
					if ((worker_id = Game.lookupValue(0, Game.target.owner)) == Integer.MIN_VALUE)
						worker_id = Game.target.stats[15];
					if (worker_id >= 0) {
						Game.sendValue(worker_id, 0);
						Game.target.attackTarget(Game.player2);
					} else
					if ((Game.target.stats[5] & 0x40) != 0 && Game.nodeFirstChild[2] <= 0 && Game.layoutIndex < Game.layoutCount && Game.getLayoutX(Game.layoutIndex) != Integer.MIN_VALUE)
						Game.spawnAtLayout(Game.getLayoutY(Game.layoutIndex), 1, 0x13b, 1, 1);
				}
				// Clearing Game.target here also makes the type-2 branch below skip.
				if (Game.target != null) {
					Game.target.updateMenu(false);
					Game.target = null;
				}
			}
			if (Game.target != null && Game.target.type == 2) {
				int[] pix;
				if (Game.cursor != null && (pix = Game.target.getHoverPixels()) != null) {
					// + binds tighter than >>, so this is the midpoint; corners at 10 and 30 give
					// 20.
					Game.cursor.posX = pix[2] + pix[0] >> 1;
					Game.cursor.posY = pix[3] + pix[1] >> 1;
				}
				switch (Game.target.attrs[1]) {
				case 7:
					// This toggles between state 0 (timer2 15) and state 6 (timer2 0); other
					// states only play the sample.
					if (Game.target.state == 0) {
						Game.target.applyOrder(6);
						Game.target.timer2 = 15;
					} else
					if (Game.target.state == 6) {
						Game.target.applyOrder(0);
						Game.target.timer2 = 0;
					}
					Game.playSample(1);
					if ((Game.cvFlag & 0x100) == 0)
						Game.setFlag((short) 8);
					break;

				case 13:
					if (Game.target.stats[9] != -1) {
						short s2 = 0;
						// A range below -1 is treated as 0.
						if (Game.target.stats[10] >= -1)
							s2 = Game.target.stats[10];
						Game.queueCommand(Game.target.stats[9] + Game.randomBelow(s2), Game.target.stats[8]);
					}
					Game.target.applyOrder(2);
					return;

				default:
					break;
				}
				return;
			}
		}
	}

	public final void draw(Painter g) {
		int x = (posX - 14) - Game.cameraX;
		int y = (posY - 65) - Game.cameraY;
		// The 28-pixel bar maps health 0..125; for example, health 62 gives 62 * 28 / 125 = 13
		// pixels. Any positive health is shown as at least 1 pixel.
		int w = (attrs[2] * 28) / 125;
		if (attrs[2] > 0 && w == 0)
			w = 1;
		int full = (attrs[4] * 28) / 125;
		Sprite as[] = Game.sprites;
		Sprite bar = as[7];
		Sprite.begin(g);
		bar.drawAt(0, x, y, 0);
		g.setColor(0xff0000);
		g.fillRect(x, y + 1, full, 3);
		g.setColor(0xff00);
		g.fillRect(x, y + 1, w, 3);
		if (params[11] > 0) {
			g.setColor(0xffffff);
			g.fillRect(x, y + 1, w, 3);
			g.setColor(0xbdc7ca);
			// The stripe stays steady from 50 upward; below that it shows on 4 of every 6 values.
			if (params[11] >= 50 || params[11] % 6 < 4)
				g.drawHLine(x + 1, y + 1, w - 2, 2);
		}
	}

	private void takeDamage(int damage) {
		// While params[11] is positive, every hit deals 2, which is below the flinch threshold of
		// 4.
		if (params[11] > 0)
			damage = 2;
		byte old = attrs[2];
		if (Game.gameState == 3)
			Game.setMoveMode(0);
		// A charging entity takes no health loss, but the move mode reset above has already
		// happened.
		if (isCharging())
			return;
		Game.sceneReady = true;
		Game.fourthHit.handleInput();
		// Subtracting at most the current health keeps the result at or above 0 whenever old is
		// not negative.
		int newHp = old - Math.min(damage, old);
		if (newHp < 0)
			newHp = 0;
		setHealth(newHp);
		if (Game.gameState == 1 || Game.gameState == 2)
			chooseTarget(true, true);
		if (newHp > 0) {
			if (damage > 3) {
				setState(8);
				Game.sendSoundEvent(0x14);
			}
		} else
			setState(9);
	}
	
	private void setHealth(int hp) {
		// attrs[4] is only raised here, never lowered, so draw keeps showing the pre-hit health in
		// red behind the new green width.
		if (attrs[4] < attrs[2])
			attrs[4] = attrs[2];
		// Stored as a byte, so values above 127 wrap.
		attrs[2] = (byte)hp;
		if (attrs[5] != 1)
			attrs[3] = attrs[2];
	}

	public final boolean isBusy() {
		if (params[11] > 0)
			return true;
		return false;
	}

	public final void startBuild() {
		// The build time is 120, 220 with bestO >= 400, or 320 with bestO >= 600.
		params[6] = 120;
		if (Game.bestO >= 600)
			params[6] += 200;
		else
		if (Game.bestO >= 400)
			params[6] += 100;
		int handle;
		Entity ent;
		(ent = Game.getSlotFor(handle = Game.newEntityId(200))).typeIndex = 68;
		ent.initProjectile(0, posX, posY, 120);
		params[7] = handle;
		Entity effect;
		(effect = Game.createEntity(13)).setup(posX, posY - 37, 10, 464);
		Game.addEntity(effect);
	}

	public final boolean isBuilding() {
		if (params[6] > 0)
			return true;
		return false;
	}

	public final void finishCharge() {
		// This acts only when params[8] has reached exactly 42, and the reset to 0 means it fires
		// once per charge.
		if (params[8] != 42)
			return;
		Game.setHidden(32);
		params[8] = 0;
		int handle;
		Game.getSlotFor(handle = Game.newEntityId(200)).initProjectile(2, posX, posY, chargeLimit());
		params[9] = handle;
		Entity effect;
		(effect = Game.createEntity(13)).setup(posX, posY - 37, 10, 399);
		Game.addEntity(effect);
		Game.playSample(5);
	}

	private static int chargeLimit() {
		if (Game.bestM >= 300)
			return 30;
		else
			return 16;
	}

	public final boolean isCharging() {
		// Charging lasts while params[8] is below 16, or 30 once bestM reaches 300, and flag
		// 0x4000 is set.
		if (params[8] < chargeLimit() && (params[10] & 0x4000) != 0)
			return true;
		return false;
	}

	public final void unlockTech(int cv02) {
		Game.hasStateFlagsMask |= cv02;
		params[10] |= cv02;
		for (int i = 0; i < Game.blockTypes.length; i++)
			if (cv02 == 1 << Game.blockTypes[i])
				Game.hitRect[i] = Game.blockTypes[i];
	
		PackedString c1 = new PackedString(250, 0);
		int colIndex;
		if ((colIndex = Game.hasStateFlag(cv02)) != Integer.MIN_VALUE) {
			PackedString c2 = GameUtil.stringFor(Game.effectIds[colIndex], null);
			c1.append(c2);
			c1.appendString(" : ");
			c1.append(GameUtil.stringFor(Game.tileIds[colIndex], c2));
			Game.showMessage(c1, 1, 545);
		}
		// Flag 11 is raised once all 29 low bits are unlocked and only if cvFlag bit 0x800 is
		// still clear.
		if ((Game.hasStateFlagsMask & 0x1fffffff) == 0x1fffffff && (Game.cvFlag & 0x800) == 0)
			Game.setFlag((short) 11);
	}

	public final void setFlags(int newparam2) {
		params[10] |= newparam2;
	}

	public final void clearFlags(int param2) {
		params[10] &= ~param2;
	}

	private void initStats() {
		attrs[9] = 1;
		attrs[13] = 0;
		attrs[19] = 5;
		if (attrs[19] > 10)
			attrs[19] = 10;
		attrs[10] = 70;
		attrs[11] = 30;
		attrs[18] = attrs[11];
		attrs[20] = (byte)(attrs[11] >> 2);
		stats[5] = 70;
		stats[3] = stats[2];
		attrs[24] = 13;
		attrs[23] = 7;
		attrs[26] = 0;
		stats[6] = -1;
		stats[15] = -1;
		stats[16] = -1;
		// The spawn position is kept as shorts, so coordinates outside the short range are
		// truncated.
		stats[0] = (short)posX;
		stats[1] = (short)posY;
		timer2 = 0;
	}

	private void launchMissile(int damage, int spread) {
		Entity missile;
		(missile = Game.getSlotFor(Game.newEntityId(12))).posX = Game.player2.posX;
		missile.posY = Game.player2.posY;
		short[] ss;
		if ((ss = findNearbyPosition(damage, Game.player2, spread)) != null) {
			missile.setPosition(ss[0], ss[1]);
			missile.posX = ss[0];
			missile.posY = ss[1];
			int dir = Entity.getDirection(posX - missile.posX, posY - missile.posY);
			int startX = missile.posX;
			int startY = missile.posY;
			int y = dir;
			int x = startY;
			int xx = startX;
			Entity entity = missile;
			missile.attrs[7] = 1;
			entity.setFacing(y);
			entity.attrs[8] = 2;
			entity.attrs[12] = 2;
			entity.typeIndex = animTable2[entity.attrs[12]];
			entity.posX = xx;
			entity.posY = x;
			// Must come before initStats, which copies stats[2] into stats[3].
			entity.stats[2] = 70;
			entity.initStats();
			entity.flags |= 0x10;
			// Integer.MIN_VALUE matches no state number, so setState2(15) is not dropped as a
			// repeat. Because it also passes the death check, stats[2] must already be positive
			// here.
			entity.state = 0x80000000;
			entity.setState2(15);
		} else {
			// When no free position near player2 is found, the new slot is released again.
			Game.removeEntity(missile);
		}
	}

	private boolean checkDeath() {
		if (stats[2] <= 0) {
			stats[2] = 0;
			stats[12] = 0;
			stats[11] = 75;
			attrs[16] = 0;
			setState2(12);
			return true;
		}
		return false;
	}

	/**
	 * Guards run in this order: a repeated state is ignored, stats[12] > 0 lets only states 1, 8
	 * and 10 through, and a death check runs when leaving any state but 0, 3 and 15. checkDeath
	 * calls back in with state 12, which skips the death check, so the recursion stops after one
	 * level.
	 */
	public final void setState2(int j1) {
		if (state == j1)
			return;
		if (stats[12] > 0 && j1 != 1 && j1 != 8 && j1 != 10)
			return;
		if (j1 != 12 && j1 != 13 && j1 != 16 && state != 0 && state != 3 && state != 15 && checkDeath())
			return;
		state = j1;
		flags &= 0xffffefff;
		flags &= 0xffffff7f;
		timer = 1;
		// Bit 0x10 survives only in states 0 and 3; bits 0x80 and 0x400 are set only in 0, 3, 15
		// and 16.
		if (state != 0 && state != 3)
			flags &= 0xffffffef;
		if (state == 0 || state == 3 || state == 15 || state == 16) {
			flags |= 0x80;
			flags |= 0x400;
		} else {
			flags &= 0xffffff7f;
			flags &= 0xfffffbff;
		}
		// The value queued in stats[15] is sent once, on entering the state held in stats[16], and
		// is then cleared.
		if (stats[15] != -1 && stats[16] != 0 && state == stats[16]) {
			Game.sendValue(stats[15], 0);
			stats[15] = -1;
		}
		switch (j1) {
		case 0:
			// The frame is a multiple-of-4 base for the state plus the facing.
			setFrame(4 + getFacing());
			break;

		case 1:
			setFrame(4 + getFacing());
			break;

		case 2:
			setFrame(0 + getFacing());
			break;

		case 3:
			if (target == null)
				target = Game.player2;
			setFrame(4 + getFacing());
			break;

		case 4:
			if (target != null)
				faceTarget(target);
			setFrame(8 + getFacing());
			flags |= 0x1000;
			break;

		case 5:
			if (target != null)
				faceTarget(target);
			setFrame(12 + getFacing());
			flags |= 0x1000;
			break;

		case 6:
			if (target != null)
				faceTarget(target);
			setFrame(36 + getFacing());
			flags |= 0x1000;
			break;

		case 7:
			setFrame(16 + getFacing());
			flags |= 0x1000;
			break;

		case 8:
			setFrame(20 + getFacing());
			break;

		case 9:
			setFrame(0 + getFacing());
			computeStep(target, 25, 2);
			break;

		case 10:
			setFrame(24 + getFacing());
			flags |= 0x1000;
			break;

		case 11:
			setFrame(28 + getFacing());
			break;

		case 12:
			flags |= 0x1000;
			// mapX holds the current frame index, so the frame is not set again when it already
			// shows this pose.
			if (mapX != 24 + getFacing())
				setFrame(24 + getFacing());
			stopMotion();
			break;

		case 13:
			flags |= 0x1000;
			if (mapX != 24 + getFacing())
				setFrame(24 + getFacing());
			timer2 = 0;
			short s3 = stats[13];
			int j2 = stats[14];
			// the effect is raised by the height of the current facing
			switch (getFacing()) {
			case 0:
			case 3:
				j2 -= 10;
				break;

			case 1:
			case 2:
				j2 -= 20;
				break;

			default:
				break;
			}
			spawnEffect(s3, j2, 12, 4);
			break;

		case 14:
			setFrame(4 + getFacing());
			spawnEffect(stats[13], stats[14] - 30, 109, 4);
			break;

		case 15:
			if (target != null)
				faceTarget(target);
			flags &= 0xffffffef;
			Entity effect;
			(effect = Game.createEntity(0xcc)).posX = posX;
			effect.posY = posY;
			effect.setFrame(0);
			Game.addEntity(effect);
			setFrame(40 + getFacing());
			break;

		case 16:
			stopMotion();
			Entity effect2;
			(effect2 = Game.createEntity(0xcc)).posX = posX;
			effect2.posY = posY;
			effect2.setFrame(1);
			Game.addEntity(effect2);
			flags |= 0x1000;
			flags |= 0x80;
			setFrame(44 + getFacing());
			break;

		default:
			break;
		}
	}
}
