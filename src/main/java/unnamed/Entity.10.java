package unnamed;

public final class Entity implements EventSink {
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
	private static int[] actionTable;
	private static int[] nextStateTable;
	private static int[] flagTable;
	public static final int[] animFramesA;
	private static int[][] animTable;
	private static byte[] animSteps;
	private static byte[] altSpriteData;
	private static byte[] durationsD;
	private static byte[][] byteTable;
	private static byte[][] bossCreature;
	private static byte[][] directionTable2;
	private static short[][] cursorSheet;
	public static int[][] bitTable;
	private static int[] offsetsC;
	static {
		Entity.actionTable = new int[]{49, 1, 4, 4, 4, 47, 48, 4, 35, 4};
		Entity.nextStateTable = new int[]{-1, 0, 0, 2, 1, -1, -1, 2, -1, 0};
		Entity.flagTable = new int[]{0, 0, 1, 1, 1, 0, 0, 0, 0, 0};
	}

	// Runs the order state machine held in attrs[0]; returns -1 when the order changed this tick.
	private int tickOrder() {
		final int dx = renderer.player2.posX - this.posX;
		final int dy = renderer.player2.posY - this.posY;
		final int distSq = dx * dx + dy * dy;
		if (this.attrs[0] == 0) {
			if ((this.stats[5] & 0x10) != 0x0) {
				if (this.stats[12] != -1) {
					final Entity other = renderer.findEntityById(this.stats[12]);
					if (this.isReachable(other)) {
						this.stats[0] = (short) other.posX;
						this.stats[1] = (short) other.posY;
						this.attrs[0] = 1;
						this.setOrder(2);
						return -1;
					}
					this.releaseTargets();
				}
				if (this.isReachable(renderer.player2) && renderer.gameState != 3) {
					this.setOrder(1);
					this.attackTarget(renderer.player2);
					this.attrs[0] = 1;
					return -1;
				}
			} else if ((this.stats[5] & 0x20) != 0x0 && distSq <= 10000 && renderer.gameState != 3 && (this.stats[2] > 0 || this.stats[0] != this.posX || this.stats[1] != this.posY)) {
				this.setOrder(2);
				this.attrs[0] = 2;
				return -1;
			}
			if ((this.stats[5] & 0x4) != 0x0 && this.findTarget()) {
				this.attackTarget(this.target);
				this.timer2 = 0;
				this.stats[10] = (short) this.posX;
				this.stats[11] = (short) this.posY;
				this.attrs[0] = 3;
				return -1;
			}
			// 6400 is 80 squared, so auto-attack is tried only within 80 units.
			if ((this.stats[5] & 0x41) != 0x0 && distSq <= 6400 && this.shouldAutoAttack()) {
				this.attackTarget(renderer.player2);
				return -1;
			}
			if ((this.stats[5] & 0x2) != 0x0 && this.state != 2 && this.timer2 == 0) {
				this.setOrder(2);
				return -1;
			}
			if (this.state == 1) {
				this.updateIdle2();
				return -1;
			}
		} else if (this.attrs[0] == 1) {
			if ((this.stats[5] & 0x10) != 0x0) {
				if (!this.isReachable(renderer.player2) || renderer.gameState == 3) {
					if (this.stats[12] != -1 && this.stats[13] != -1) {
						final Entity other = renderer.findEntityById(this.stats[13]);
						if (renderer.gameState == 3 && other != null) {
							final Entity entity = other;
							entity.flags |= 0x10;
						}
						if (other != null && (other.flags & 0x10) == 0x0) {
							if (!other.isReachable(renderer.player2)) {
								if (other.posX != this.stats[7] && other.posY != this.stats[8]) {
									final short spawn = (short) spawnProjectile(other, this.stats[7], this.stats[8]);
									other.stats[2] = spawn;
									this.stats[13] = spawn;
								}
							} else {
								final int dxT = other.posX - renderer.player2.posX;
								final int dyT = other.posY - renderer.player2.posY;
								// The attrs[2] entry of durationsD is an engagement radius,
								// compared squared against the squared distance. A new projectile
								// is spawned only when the player is outside it.
								if (dxT * dxT + dyT * dyT > Entity.durationsD[this.attrs[2]] * Entity.durationsD[this.attrs[2]]) {
									final int angle = renderer.atan2Deg(dyT, dxT);
									final short spawn = (short) spawnProjectile(other, (short) (renderer.player2.posX + Entity.altSpriteData[this.attrs[2]] * renderer.cosDeg(angle) / 65536), (short) (renderer.player2.posY + Entity.altSpriteData[this.attrs[2]] * renderer.sinDeg(angle) / 65536));
									other.stats[2] = spawn;
									this.stats[13] = spawn;
								}
								this.stats[7] = (short) renderer.player2.posX;
								this.stats[8] = (short) renderer.player2.posY;
							}
						} else if (other == null) {
							this.releaseTargets();
							return -1;
						}
					} else {
						if (this.stats[7] == -1 || this.stats[8] == -1) {
							return -1;
						}
						if (renderer.gameState == 3) {
							final int dxT = this.posX - this.stats[7];
							final int dyT = this.posY - this.stats[8];
							// The standoff is halved here, so the retreat point sits closer to the
							// player than in stepTowardTarget.
							final int lim = Entity.altSpriteData[this.attrs[2]] >> 1;
							if (dxT * dxT + dyT * dyT > lim * lim) {
								final int angle = renderer.atan2Deg(dyT, dxT);
								final short spawn = (short) (renderer.player2.posX + lim * renderer.cosDeg(angle) / 65536);
								final short spawn2 = (short) (renderer.player2.posY + lim * renderer.sinDeg(angle) / 65536);
								final short spawn3 = (short) spawnProjectile(this, spawn, spawn2);
								this.stats[0] = spawn;
								this.stats[1] = spawn2;
								this.stats[12] = spawn3;
								this.stats[13] = spawn3;
								final short[] stats = this.stats;
								// stats[7] and stats[8] are cleared so later ticks return early at
								// the -1 check until a new player position is stored.
								this.stats[8] = -1;
								stats[7] = -1;
							}
						} else {
							final short spawn = (short) spawnProjectile(this, this.stats[7], this.stats[8]);
							this.stats[0] = this.stats[7];
							this.stats[1] = this.stats[8];
							this.stats[12] = spawn;
							this.stats[13] = spawn;
						}
					}
					if (this.state != 2) {
						this.setOrder(2);
					}
					return 0;
				}
				if (this.stats[12] != -1) {
					this.releaseTargets();
				}
				this.stats[7] = (short) renderer.player2.posX;
				this.stats[8] = (short) renderer.player2.posY;
				if (distSq > Entity.durationsD[this.attrs[2]] * Entity.durationsD[this.attrs[2]]) {
					this.stepTowardTarget();
					if (this.state != 2) {
						this.setOrder(2);
					}
					return 0;
				}
				if (this.state == 2) {
					return 0;
				}
			}
			if ((this.stats[5] & 0x4) != 0x0 && this.findTarget()) {
				this.attackTarget(this.target);
				this.timer2 = 0;
				this.stats[10] = (short) this.posX;
				this.stats[11] = (short) this.posY;
				this.attrs[0] = 3;
				return -1;
			}
		} else if (this.attrs[0] == 2) {
			if ((this.stats[5] & 0x20) != 0x0 && distSq < 10000 && renderer.gameState != 3 && (this.stats[2] > 0 || this.stats[0] != this.posX || this.stats[1] != this.posY) && this.state != 2) {
				this.setOrder(2);
			}
			if ((this.stats[5] & 0x4) != 0x0 && this.findTarget()) {
				this.attackTarget(this.target);
				this.timer2 = 0;
				this.stats[10] = (short) this.posX;
				this.stats[11] = (short) this.posY;
				this.attrs[0] = 3;
				return -1;
			}
		} else if (this.attrs[0] == 3) {
			if ((this.stats[5] & 0x10) != 0x0 && distSq > Entity.durationsD[this.attrs[2]] * Entity.durationsD[this.attrs[2]] && renderer.gameState != 3 && this.isReachable(renderer.player2)) {
				this.attrs[0] = 1;
				this.target = null;
				this.stats[7] = (short) renderer.player2.posX;
				this.stats[8] = (short) renderer.player2.posY;
				this.stepTowardTarget();
				if (this.state != 2) {
					this.setOrder(2);
				}
				return 0;
			}
			if ((this.stats[5] & 0x20) != 0x0 && distSq < 10000 && renderer.gameState != 3) {
				// The chained assignment sets both stats[0] and stats[1] to -1.
				this.stats[1] = (this.stats[0] = -1);
				this.attrs[0] = 2;
				this.target = null;
				if (this.state != 2) {
					this.setOrder(2);
				}
				return 0;
			}
			if (this.state == 1) {
				if (this.target != null) {
					final Entity candidate = this.target;
					// Type 12 is eligible unless in state 0, 3, 12, 13 or 16. Other types must be
					// 31, 32 or 35, or a waiting 33.
					int eligible = (((candidate.flags & 0x400) == 0x0) ? 1 : 0);
					if (candidate.type == 12) {
						eligible &= ((candidate.state != 0 && candidate.state != 16 && candidate.state != 3 && candidate.state != 12 && candidate.state != 13) ? 1 : 0);
					} else {
						eligible &= (((candidate.type == 33 && candidate.isWaiting()) || candidate.type == 31 || candidate.type == 32 || candidate.type == 35) ? 1 : 0);
					}
					if (eligible != 0 && this.hasClearPath(this.target)) {
						// The attack order is issued only while attrs[8] is not positive;
						// otherwise the target is held without re-facing.
						if (this.attrs[8] <= 0) {
							this.faceTarget(this.target);
							this.setOrder(6);
						}
						return -1;
					}
				}
				this.target = null;
				if (this.findTarget()) {
					this.attackTarget(this.target);
					this.timer2 = 0;
					this.attrs[8] = 0;
				} else {
					this.attrs[0] = 0;
				}
				return -1;
			}
		}
		return 0;
	}

	private boolean isReachable(final Entity other) {
		final int tx = other.posX;
		final int ty = other.posY;
		// The non-short-circuit & always runs both line traces.
		return !renderer.traceTileLine(this.posX, this.posY, tx, ty, 3) & !renderer.findSpriteOnLine(this.posX, this.posY, tx, ty, 6);
	}

	private void stepTowardTarget() {
		final int dx = this.posX - renderer.player2.posX;
		final int angle = renderer.atan2Deg(this.posY - renderer.player2.posY, dx);
		// The destination is the point altSpriteData[attrs[2]] units from the player, on the line
		// toward this entity. With the entity 100 units right of the player and an entry of 40,
		// the destination is 40 units right of the player.
		final int nx = renderer.player2.posX + Entity.altSpriteData[this.attrs[2]] * renderer.cosDeg(angle) / 65536;
		final int ny = renderer.player2.posY + Entity.altSpriteData[this.attrs[2]] * renderer.sinDeg(angle) / 65536;
		this.stats[0] = (short) nx;
		this.stats[1] = (short) ny;
	}

	private void faceTarget(final Entity other) {
		this.setFacing(getDirection(other.posX - this.posX, other.posY - this.posY));
	}

	public final void attackTarget(final Entity enemy) {
		if (this.attrs[2] != 8 && this.attrs[2] != 5 && this.attrs[2] != 6) {
			this.faceTarget(enemy);
			this.setFrame(4 + this.getFacing());
		}
	}

	// Picks the nearest eligible actor within range that has a clear line.
	private boolean findTarget() {
		// An existing target is kept without any range or path check. Callers must null target
		// first to force a fresh scan, as the state-3 branch does.
		if (this.target != null) {
			return true;
		}
		Entity best = null;
		int bestDist = -1;
		for (int idx = renderer.firstActor; idx < renderer.spriteCount; ++idx) {
			Entity candidate;
			// A candidate needs one of the 0xE000 bits. If it has 0x4000, it must also have no
			// target, or a target carrying a 0x30000 bit. Candidates flagged 0x10 or 0x400 are
			// skipped.
			if ((candidate = renderer.sprites2[idx]) != null && (candidate.flags & 0xE000) != 0x0 && ((candidate.flags & 0x4000) == 0x0 || candidate.target == null || (candidate.target.flags & 0x30000) != 0x0) && (candidate.flags & 0x10) == 0x0 && (candidate.flags & 0x400) == 0x0 && isInBounds(candidate.posX, candidate.posY)) {
				final int ddx = candidate.posX - this.posX;
				final int ddy = candidate.posY - this.posY;
				final int dist2 = ddx * ddx + ddy * ddy;
				// 102400 is 320 squared, so only actors within 320 units are considered.
				if ((best == null || dist2 < bestDist) && dist2 < 102400 && this.hasClearPath(candidate)) {
					bestDist = dist2;
					best = candidate;
				}
			}
		}
		this.target = best;
		return this.target != null;
	}

	private boolean hasClearPath(final Entity other) {
		return !renderer.isPathClear(this.posX, this.posY, other.posX, other.posY, 1);
	}

	private void saveOrder() {
		this.stats[4] = (short) this.state;
	}

	private void updateRally(final boolean fire) {
		if (this.stats[2] > 0) {
			Entity leader;
			if ((leader = renderer.findEntityById(this.stats[2])) != null) {
				if (leader.stats[0] > 0) {
					this.stats[0] = (short) leader.posX;
					this.stats[1] = (short) leader.posY;
					this.setFacing(leader.attrs[0]);
				}
				// The event fires only on the first tick at a leader, while stats[3] is still 0.
				if (this.stats[3] == 0 && leader.stats[1] >= 0 && fire) {
					renderer.sendEvent4(leader.stats[1], 0, this.owner);
				}
				this.stats[3]++;
				// The rally moves on after the leader's stats[0] ticks, or at once when fire is
				// false. If the next leader is missing, stats[3] keeps counting.
				if (this.stats[3] > leader.stats[0] || !fire) {
					this.stats[2] = leader.stats[2];
					if (this.stats[2] > 0) {
						Entity next;
						if ((next = renderer.findEntityById(this.stats[2])) != null) {
							this.stats[0] = (short) next.posX;
							this.stats[1] = (short) next.posY;
							this.stats[3] = 0;
						}
					}
				}
			}
		}
	}

	private boolean hasSpecialAbility() {
		final short flagsVal = this.stats[5];
		boolean result = false;
		if ((flagsVal & 0x1) != 0x0) {
			int value;
			// MIN_VALUE means the lookup has no entry, and the entity's own stats[15] is used
			// instead.
			if ((value = renderer.lookupValue(0, this.owner)) == Integer.MIN_VALUE) {
				value = this.stats[15];
			}
			if (value >= 0) {
				result = true;
			}
		}
		if ((flagsVal & 0x40) != 0x0) {
			int layoutVal = Integer.MIN_VALUE;
			if ((flagsVal & 0x40) != 0x0 && renderer.nodeFirstChild[2] <= 0 && renderer.layoutIndex < renderer.layoutCount) {
				layoutVal = renderer.getLayoutX(renderer.layoutIndex);
			}
			if (layoutVal != Integer.MIN_VALUE) {
				result = true;
			}
		}
		return result;
	}

	private void faceTowardPoint() {
		final int dx = this.stats[0] - this.posX;
		// Adding 23 before dividing by 45 centres each of the eight sectors on its direction. For
		// example, 30° gives 53/45 = 1, and 350° wraps to 13/45 = 0. The +8 selects the second
		// block of frames.
		this.setFrame((renderer.atan2Deg(this.stats[1] - this.posY, dx) + 23) % 360 / 45 + 8);
	}

	public final void setOrder(final int newState) {
		// Re-issuing the current state returns here, so timer2, the 0x1000 flag and the frame are
		// not reset by repeated calls.
		if (this.state == newState) {
			return;
		}
		// Leaving state 10 removes the linked entity recorded in stats[18], but only if it still
		// has mapX 12. The link is then cleared in either case.
		if (this.state == 10 && this.stats[18] != -1) {
			Entity linked;
			if ((linked = renderer.findEntityById(this.stats[18])) != null && linked.mapX == 12) {
				renderer.removeEntity(linked);
			}
			this.stats[18] = -1;
		}
		this.timer2 = 0;
		// 0x1000 is cleared on every change and set again only by the states below that need it.
		flags &= ~0x1000;
		this.state = newState;
		// For attrs[2] of 8, 5 and 6 the switch is skipped, so state 12 never spawns its helper
		// for them.
		if (this.attrs[2] == 8) {
			this.faceTowardPoint();
			return;
		}
		if (this.attrs[2] == 5) {
			this.setFrame(0);
			return;
		}
		if (this.attrs[2] == 6) {
			if (this.state == 13) {
				this.setFrame(2);
				flags |= 0x1000;
			} else if (this.state == 14) {
				this.setFrame(1);
			} else {
				this.setFrame(0);
			}
			return;
		}
		switch (this.state) {
			case 0: {
				this.setFrame(4 + this.getFacing());
				break;
			}
			case 1: {
				this.setFrame(4 + this.getFacing());
				break;
			}
			case 2: {
				this.setFrame(4 + this.getFacing());
				break;
			}
			case 3: {
				this.setFrame(4 + this.getFacing());
				break;
			}
			case 4: {
				this.setFrame(24 + this.getFacing());
				flags |= 0x1000;
				break;
			}
			case 5: {
				flags |= 0x1000;
				break;
			}
			case 6: {
				this.setFrame(8 + this.getFacing());
				flags |= 0x1000;
				break;
			}
			case 7: {
				this.setFrame(12 + this.getFacing());
				flags |= 0x1000;
				break;
			}
			case 8: {
				this.setFrame(20 + this.getFacing());
				break;
			}
			case 9: {
				this.setFrame(24 + this.getFacing());
				flags |= 0x1000;
				break;
			}
			case 10: {
				this.setFrame(24 + this.getFacing());
				flags |= 0x1000;
				break;
			}
			case 11: {
				this.setFrame(28 + this.getFacing());
				break;
			}
			case 12: {
				flags |= 0x1000;
				// Spawns a linked helper entity positioned next to this one.
				final Entity created = renderer.findEntityById(renderer.newEntityId(200));
				// The array holds 91 entries; stats[13] records that length.
				created.stats = new short[91];
				if (this.attrs[1] == 7) {
					if (this.attrs[2] == 1) {
						created.posX = this.posX - 10;
					} else {
						created.posX = this.posX + 10;
					}
					created.posY = this.posY + 30;
				} else {
					created.posX = this.posX;
					created.posY = this.posY + 1;
				}
				final int[] box = this.getFallbackPixels();
				created.timer = 1;
				created.stats[0] = 4;
				created.stats[1] = 15;
				created.timer2 = 0;
				created.stats[2] = (short) renderer.getSlotFor(this);
				if (box == null) {
					created.stats[3] = -4;
					created.stats[4] = -4;
					created.stats[5] = 4;
					created.stats[6] = 4;
				} else {
					// The box is stored relative to the helper's position, with y offset by a
					// further 15. It is then widened by 20 on the left, top and right and by 10 at
					// the bottom, so the default ±4 box becomes -24,-24 to 24,14.
					renderer.inflateRect(box, box);
					created.stats[3] = (short) (box[0] - created.posX);
					created.stats[4] = (short) (box[1] - created.posY - 15);
					created.stats[5] = (short) (box[2] - created.posX);
					created.stats[6] = (short) (box[3] - created.posY - 15);
				}
				created.stats[13] = 91;
				// This overwrites the 15 stored above; the value that takes effect is 30.
				created.stats[1] = 30;
				created.stats[3] += (short) (-20);
				created.stats[4] += (short) (-20);
				created.stats[5] += (short) 20;
				created.stats[6] += (short) 10;
				this.stats[14] = 0;
				break;
			}
		}
	}

	private boolean canAssist() {
		return this.attrs[2] != 8 && (this.stats[5] & 0x8) != 0x0 && this.stats[6] > 0 && this.state != 12;
	}

	private boolean shouldAutoAttack() {
		if ((this.flags & 0x418) != 0x0) {
			return false;
		}
		if (this.state == 0) {
			return false;
		}
		final int dx = renderer.player2.posX - this.posX;
		final int dy = renderer.player2.posY - this.posY;
		// 10000 is 100 squared; auto-attack checks only apply within 100 units.
		if (dx * dx + dy * dy <= 10000) {
			if (this.state == 5 && renderer.counters[5] > 0 && (renderer.player2.params[10] & 0x8000000) != 0x0) {
				return true;
			}
			// The stats[9]>>1 test means stats[6] must be below half of stats[9], for example
			// under 50 when stats[9] is 100.
			if (this.state != 5 && this.state != 12 && this.stats[6] < this.stats[9] >> 1 && renderer.counters[2] > 0 && (renderer.player2.params[10] & 0x4000000) != 0x0) {
				return true;
			}
			if (this.stats[5] == 0) {
				return false;
			}
			return this.hasSpecialAbility();
		}
		return false;
	}

	public final void setVisible(final boolean visible) {
		if (visible) {
			renderer.setImage(Entity.cursorSheet[this.attrs[3]][this.state], Entity.bitTable[this.attrs[5]][this.state]);
		} else {
			renderer.setImage(-1, 0);
		}
	}

	private void updateState(final int mode) {
		switch (mode) {
			case 0: {
				switch (this.attrs[1]) {
					case 12: {
						final Entity targetEntity = renderer.findEntityById(this.stats[0]);
						// A negative timer2 is never decremented but still returns, so it holds
						// the entity at its waypoint until something else resets timer2.
						if (this.timer2 != 0) {
							if (this.timer2 > 0) {
								--this.timer2;
							}
							return;
						}
						// Moves at most 9 units toward the waypoint, in 1/64 fixed point.
						final Entity tgt = targetEntity;
						final Entity self = this;
						final int dx = tgt.posX - self.posX;
						final int dy = tgt.posY - self.posY;
						final int absDx = Math.abs(dx);
						final int absDy = Math.abs(dy);
						final int sum;
						boolean moved;
						// A Manhattan distance of 1 or less counts as arrived, and 2 to 9 snaps
						// onto the waypoint. So the fixed-point step only runs when it cannot
						// overshoot.
						if ((sum = absDx + absDy) <= 1) {
							moved = false;
						} else if (sum <= 9) {
							self.posX = tgt.posX;
							self.posY = tgt.posY;
							moved = true;
						} else {
							final int major = (absDx > absDy) ? absDx : absDy;
							// Fixed-point step that moves the major axis exactly 9 units and the
							// minor axis in proportion. With dx=30 and dy=40, major is 40: stepX
							// is 17280/40 = 432, so x gains 432>>6 = 6, and stepY is 23040/40 =
							// 576, so y gains 9.
							final int stepX = dx * 9 << 6;
							final int stepY = dy * 9 << 6;
							self.posX = self.posX << 6;
							self.posX = (self.posX += stepX / major) >> 6;
							self.posY = self.posY << 6;
							self.posY = (self.posY += stepY / major) >> 6;
							moved = true;
						}
						// On arrival, the waypoint's stats[0] becomes the wait time and its
						// stats[2] names the next waypoint. The frame is then turned toward that
						// next waypoint.
						if (!moved) {
							this.timer2 = targetEntity.stats[0];
							this.stats[0] = targetEntity.stats[2];
							Entity nextTarget;
							if ((nextTarget = renderer.findEntityById(this.stats[0])) != null) {
								final int ndx = nextTarget.posX - this.posX;
								this.setFrame((renderer.atan2Deg(nextTarget.posY - this.posY, ndx) + 23) % 360 / 45);
							}
							break;
						}
						break;
					}
				}
				break;
			}
			case 2: {
				switch (this.attrs[1]) {
					case 13: {
						this.applyOrder(0);
						break;
					}
				}
				break;
			}
		}
	}

	private void tryAcquireTarget() {
		final Entity player;
		if ((player = renderer.player2) != null) {
			final int dx = player.posX - this.posX;
			final int dy = player.posY - this.posY;
			// Elliptical trigger area, 90 wide by 50 high.
			final int angle = renderer.atan2Deg((player.posY - this.posY) * 90 / 50, player.posX - this.posX);
			// The trig values are scaled by 65536, as the other callers assume, so dividing by
			// 131072 halves them. The semi-axes are therefore 45 and 25. A player straight right
			// triggers within 45 units; straight below, within 25.
			final int rx = 90 * renderer.cosDeg(angle) / 131072;
			final int ry = 50 * renderer.sinDeg(angle) / 131072;
			if (dx * dx + dy * dy < rx * rx + ry * ry) {
				if (renderer.gameState == 4 || renderer.gameState == 3) {
					renderer.setMoveMode(0);
				}
				this.applyOrder(2);
			}
		} else {
			this.applyOrder(0);
		}
	}

	private void scanNearby() {
		if (renderer.counters[22] > 0) {
			this.attrs[5] = 13;
		} else {
			this.attrs[5] = 0;
		}
		for (int idx = renderer.firstActor; idx < renderer.spriteCount; ++idx) {
			Entity other;
			if ((other = renderer.sprites2[idx]) != null && other.type == 2 && (other.attrs[1] == 5 || other.attrs[1] == 11)) {
				if (other.state == 0 || other.state == 1) {
					if (other.getFallbackPixels() != null && other.posX <= this.posX + 17 && other.posX >= this.posX - 17 && other.posY <= this.posY + 17 && other.posY >= this.posY - 17) {
						if (other.attrs[1] == 11) {
							this.attrs[5] = 0;
							this.applyOrder(2);
							return;
						}
						if (other.state == 0) {
							this.attrs[5] = 0;
							this.applyOrder(6);
							return;
						}
					}
				} else if ((other.state == 4 || other.state == 5) && other.attrs[1] == 5) {
					final boolean bound = this.computePosition(other.typeIndex, 9, 0, other.posX, other.posY) != null && other.posX <= this.posX + 17 && other.posX >= this.posX - 17 && other.posY <= this.posY + 17 && other.posY >= this.posY - 17;
					if (bound) {
						this.attrs[5] = 0;
					}
				}
			}
		}
		this.applyOrder(0);
	}

	public final void setGuardMode(final boolean guard) {
		if (this.attrs[1] == 6) {
			if (guard) {
				if (this.state == 0 || this.state == 3) {
					this.applyOrder(1);
				}
			} else if (this.state == 1 || this.state == 2) {
				this.applyOrder(3);
			}
		}
	}

	private void setAnimation2(final int index) {
		final byte[] frames = Entity.directionTable2[this.attrs[3]];
		// Each state uses four bytes in the attrs[3] row; only the first two are read. A -1 in
		// either leaves the animation unchanged.
		final int idx = index << 2;
		if (this.attrs[1] == 12 && this.stats[0] != -1) {
			this.typeIndex = frames[idx];
			final Entity tgt = renderer.findEntityById(this.stats[0]);
			int dir = 0;
			if (tgt != null) {
				final int tdx = tgt.posX - this.posX;
				dir = (renderer.atan2Deg(tgt.posY - this.posY, tdx) + 23) % 360 / 45;
			}
			this.setFrame(dir);
		} else if (frames[idx] != -1 && frames[idx + 1] != -1) {
			this.typeIndex = frames[idx];
			this.setFrame(frames[idx + 1] + this.attrs[2]);
		}
	}

	public final void applyOrder(final int newState) {
		if (this.state == newState) {
			return;
		}
		// The animation is set before state changes, so setAnimation2 sees the new index while
		// this.state still holds the old one.
		this.setAnimation2(newState);
		switch (this.attrs[0]) {
			case 0: {
				if (this.attrs[1] == 11 || newState != 2) {
					break;
				}
				this.timer2 = this.stats[1];
				break;
			}
			case 1: {
				switch (this.attrs[1]) {
					case 4: {
						if (newState == 1) {
							this.timer2 = 80;
							break;
						}
						break;
					}
					case 5: {
						if (newState == 4) {
							this.timer2 = this.stats[1];
							break;
						}
						break;
					}
				}
				break;
			}
			case 2: {
				switch (this.attrs[1]) {
					case 8: {
						if (newState == 4) {
							this.timer2 = this.stats[1];
							break;
						}
						if (newState == 2) {
							this.params[12] = this.owner;
							break;
						}
						break;
					}
				}
				break;
			}
		}
		this.state = newState;
		// Entering the state stored in stats[6] fires an event. The value comes from the lookup
		// when attrs[0] is 3, falls back to stats[7] when the lookup returns the MIN_VALUE
		// sentinel, and is sent only if positive.
		if (this.state == this.stats[6]) {
			int value = Integer.MIN_VALUE;
			if (this.attrs[0] == 3) {
				value = renderer.lookupValue(0, renderer.target.owner);
			}
			if (value == Integer.MIN_VALUE) {
				value = this.stats[7];
			}
			if (value > 0) {
				renderer.sendEvent4(value, this.owner, 0);
			}
		}
	}
}
