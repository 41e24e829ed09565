package unnamed;

// A persistent game entity that can be dropped on a map. Each entity runs its
// own state machine and reacts to its current target.
public final class Entity implements Actor {

	int type ;
	int owner ;
	int flags ;
	int posX ;
	int posY ;
	int timer ;
	int state ;
	private int timer2 ;

	// 0 - level, 1 - off screen flag, 2 - off screen countdown, 3 and 4 - timeouts
	byte[] attrs ;
	// 0 - x to navigate to
	// 1 - y to navigate to
	short[] stats ;
	// Leap parameters in 1/64 units: position, height, velocity and gravity
	int[] params ;
	private int[] pathBuffer ;
	private short lastTarget = -1 ;
	private short nextIndex = -1 ;
	Entity target ;
	public static int selectedIndex ;
	int typeIndex ;
	// Current animation
	int mapX ;
	int mapY ;

	private static int[] AMODE = {49, 1, 4, 4, 4, 47, 48, 4, 35, 4} ;
	private static int[] MODE = {-1, 0, 0, 2, 1, -1, -1, 2, -1, 0} ;
	private static int[] MODE_FLAG = {0, 0, 1, 1, 1, 0, 0, 0, 0, 0} ;
	public static final int[] animFramesA ;
	public static final int[] animFramesB ;
	private static int[][] animTable ;
	private static byte[][][] spriteData ;
	private static byte[] altSpriteData ;
	private static byte[][] byteTable ;
	private static byte[][] directionTable2 ;
	private static short[][] cursorSheet ;

	// Execute one step for this entity
	private void updateBasic() {
		if ((flags & 0x10) != 0) return ;

		advanceFrame() ;

		// Entities on hold whose frames have expired end the cycle here
		if ((flags & 0x40) != 0) return ;

		// Decrement timeout
		if (state != 4) {
			if (!isOnScreen()) {
				// The countdown only runs once attrs[1] has been set on screen, so an entity never
				// seen on screen is never timed out here.
				if (attrs[1] == 1) {
					// Off screen for too long, remove it
					if (attrs[2] <= 0) {
						Game.removeEntity(this) ;
						return ;
						}
					// With attrs[2] starting at 120, removal comes on the 121st off-screen update
					// in a row. The value stays inside byte range.
					attrs[2]-- ;
					}
				}
			else if ((flags & 0x20) == 0) {
				// Every on-screen update rearms the full countdown, unless flag 0x20 is set.
				attrs[2] = 120 ;
				attrs[1] = 1 ;
				if (attrs[3] > 0) attrs[3]-- ;
				}
			}

		if ((flags & 0x20) == 0 && target != null && state != 9 && this.overlapsTarget()) {
			if ((target.type == 0 && target.isCharging())
			|| (target.type == 9 && target.attrs[9] > 20)
			|| (target.type == 12 && target.attrs[15] > animTable[target.attrs[8]][1] - animTable[target.attrs[8]][2])) {

				// Move around the target so it will immediately want to run away
				int[] OFFSETS = new int[] {-5, 0, 5} ;
				short new_loc[] = this.findPositionAround(50, this.target, OFFSETS, false) ;
				if (new_loc != null) {
					this.setTargetPos(new_loc[0], new_loc[1]) ;
					this.posX = new_loc[0] ;
					this.posY = new_loc[1] ;
					}
				// setMode2 may turn this into state 5 if the entity faces the wrong way, and state
				// 5 then falls back to state 1.
				this.setMode2(8) ;
				}
			else if (state != 6 &&
							 state != 7 &&
							 state != 10 &&
							 ((target.type == 0 && target.state != 8)
							 || (target.type == 12 && target.state != 8)
							 || (target.type == 9 && target.state != 8 && target.canAssist()))) {

				// If commanded to attack player, switch to attack
				if (target == Game.player
					&& Game.playerOrder == 3)
					this.setMode2(1) ;
				else this.setMode2(6) ;
				}
			}

		switch(state) {

			case 1:
				if (attrs[4] > 0) attrs[4]-- ;

				target = this.findNearestTarget() ;
				if (target == null) return ;

				if (!this.isPathClear(target, posX, posY)) return ;

				if (attrs[4] <= 0) {

					int search_radius = 16 ;
					if (this.getDistanceBand(target, 16, Ranges.attackRange, Ranges.maxRange) > 1) search_radius = Ranges.attackRange ;

					int[] OFFSETS = new int[] {60, 45, 30, 15, 0, -15, -30, -45, -60} ;
					if(search_radius == 16) OFFSETS = new int[] {-5, 0, 5} ;
					short new_loc[] = this.findPositionAround(search_radius, this.target, OFFSETS, false) ;
					if (new_loc != null) {
						this.setTargetPos(new_loc[0], new_loc[1]) ;
						this.setMode2(2) ;
						}
					}
				return ;

			case 2:

				if (target != null && isPathClear(this.target, posX, posY)) {
					if (attrs[3] <= 0) {

						int search_radius = 16 ;
						if (this.getDistanceBand(target, 16, Ranges.attackRange, Ranges.maxRange) > 1) search_radius = Ranges.attackRange ;

						int[] OFFSETS = new int[] {60, 45, 30, 15, 0, -15, -30, -45, -60} ;
						if(search_radius == 16) OFFSETS = new int[] {-5, 0, 5} ;
						short new_loc[] = this.findPositionAround(search_radius, this.target, OFFSETS, false) ;
						if (new_loc != null) {
							// Java's % keeps the sign of the left operand, so a negative draw
							// gives -9..9 and this lands in 21..39 rather than 30..39.
							attrs[3] = (byte) (30 + (Game.random.nextInt() % 10)) ;
							this.setTargetPos(new_loc[0], new_loc[1]) ;
							// Force the state change so the animation restarts
							this.state = Integer.MIN_VALUE ;
							this.setMode2(2) ;
							}
						}

					// false means the entity arrived or is blocked, and either way it falls back
					// to searching.
					if (!this.moveToward(3))	{
						// Look again for a target later
						attrs[4] = (byte) (10 + (Game.random.nextInt() % 10)) ;
						this.setMode2(1) ;
						}
					return ;
					}

				// Lost track of the target
				setMode2(1) ;
				// Resetting the destination to the current spot stops a stale target position from
				// being walked to later.
				this.setTargetPos((short)posX, (short)posY) ;
				return ;

			case 3:
				return ;

			case 4:
				// With flag 0x20 it keeps walking at step 2 and never switches state here.
				if((flags & 0x20) != 0) {
					this.moveToward(2) ;
					return ;
					}
				if (this.isOnScreen()) {
					this.setMode2(1) ;
					return ;
					}
				if (!this.moveToward(3))	{
					attrs[4] = (byte) (10 + (Game.random.nextInt() % 10)) ;
					this.setMode2(1) ;
					}
				return ;

			case 5:
				if (this.isFrameDone()) this.setMode2(1) ;
				return ;

			case 6:
				if (this.isFrameDone()) {
					// The order is checked again here because it may change while the windup
					// plays.
					if (target == null || (target == Game.player && Game.playerOrder == 3)) {
						setMode2(1) ;
						return ;
						}
					setMode2(7) ;
					}
				return ;

			case 7:
				if (isFrameDone()) setMode2(10) ;
				return ;

			case 8:
				if (isFrameDone()) {
					// One draw feeds both cooldowns, so they expire together.
					int matched = Game.random.nextInt() % 10 ;
					attrs[3] = (byte) (matched + 30) ;
					attrs[4] = (byte) (matched + 30) ;
					setMode2(1) ;
					}
				return ;

			// Remove it from the screen and the list of active entities
			case 9:
				if (isFrameDone()) {
					// This variant always decrements selectedIndex, whatever the level.
					selectedIndex-- ;
					Game.removeEntity(this) ;
					}
				return ;

			case 10:
				if (isFrameDone()) {
					attrs[3] = (byte) (30 + (Game.random.nextInt() % 10)) ;
					attrs[4] = (byte) (10 + (Game.random.nextInt() % 10)) ;
					setMode2(1) ;
					}
				break ;

			default:
				break ;
			}
	}

	// Changes the state of this entity and picks the matching animation
	public final void setMode2(int new_mode) {

		// Transitioning to the same state has no effect
		if (state == new_mode) return ;

		// Look at the target
		Entity osity = this.target ;
		// vert is 1 when the target is below (larger posY), which matches facing 2, since vert<<1
		// gives 2.
		int vert = osity != null && osity.posY > posY ? 1 : 0 ;

		// Turn first if facing the wrong way
		if (osity != null && getFacing() != vert<<1) {
			// The requested mode is dropped here, and state 5 returns to state 1 once its frames
			// finish.
			new_mode = 5 ;
			setFacing(osity.posY - posY > 0 ? 2 : 0) ;
		}
		state = new_mode ;
		flags &= ~0x1000 ;
		flags &= ~0x80 ;
		timer = 1 ;

		// Flag 0x400 is set only in states 0, 3, 4 and 9.
		if (state != 0 && state != 4 && state != 3 && state != 9) flags &= ~0x400 ;
		else flags |= 0x400 ;

		switch (state) {

			case 1: setFrame(vert) ; return ;

			case 2: setFrame(2 + vert) ; return ;

			case 3: setFrame(2 + vert) ; return ;

			case 4:
				// Head for the center of the view
				setTargetPos((short) (Game.viewX + Constants.spriteWidth/2),
											(short) (Game.viewY + Constants.spriteHeight/2)) ;

				setFacing(Game.viewY + Constants.spriteHeight/2 - posY > 0 ? 2 : 0) ;

				setFrame((Game.viewY + Constants.spriteHeight/2 <= posY ? 0 : 1) + 2) ;
				return ;

			case 5: setFrame(16 + vert) ; return ;

			case 6: setFrame(4 + vert) ; return ;

			case 7: {
				// Melee attack, to the left, right or straight ahead
				int x_offset = 0, y_offset = 0, distance = -20 ;
				// This case reads osity without a null check, so it relies on a target being set.
				// updateBasic only enters state 7 from state 6 after checking target.
				if (osity.posX < posX - 8) {
					x_offset = 1 ;
					y_offset = -15 ;
					distance = -12 ;
					}
				else if (osity.posX > posX + 8) {
					x_offset = 2 ;
					y_offset = 15 ;
					distance = -12 ;
					}

				// x_offset 0, 1 or 2 selects frames 6..11. For example, a target to the left and
				// below gives 6 + 2 + 1 = 9.
				setFrame(6 + (x_offset<<1) + vert) ;

				if (this.overlapsTarget()) {

					int damage = 0 ;
					// Damage by level: 0 gives 5, 1 gives 7, 2 gives 10, and any other level gives
					// 0.
					switch (attrs[0]) {
						case  0: damage = 5 ; break ;
						case  1: damage = 7 ; break ;
						case  2: damage = 10 ; break ;
						default: break ;
						}
					osity.applyHit(12, damage, this) ;

					// A puff appears at the tip of the weapon
					Entity shoveChunk = Game.allocEntity(Game.findFreeSlot(5)) ;
					// Facing up (vert 0) puts the puff at posY - 20, or posY - 12 for a side
					// swing. Facing down mirrors that below.
					int j = vert == 0 ? 1 : -1 ;
					if (shoveChunk != null) {
							shoveChunk.posX = posX + y_offset ;
							shoveChunk.posY = posY + j*distance ;
							shoveChunk.typeIndex = 0 ;
							shoveChunk.flags |= 0x0800 ;
							shoveChunk.timer = 1 ;
							shoveChunk.setFrame(71) ;
							}
					return ;
					}
				break ;
				}

			case 8: setFrame(16 + vert) ; return ;

			case 9: setFrame(14 + vert) ; return ;

			case 10: setFrame(vert) ; break ;

			default: break ;
			}
	}

	private int[] getSearchRect() {
		return Game.setRect(new int[4], posX-15, posY-15, 30, 30) ;
		}

	private boolean overlapsTarget() {
		int enemy_box[] = new int[4] ;
		Game.setRect(enemy_box, target.posX - 8, target.posY - 8, 16, 16) ;
		return Game.intersects(getSearchRect(), enemy_box) ;
		}

	// Steps toward stats[0], stats[1]; returns false once there or blocked
	private boolean moveToward(int step_size) {

		int dx = stats[0] - posX ;
		int dy = stats[1] - posY ;
		int abs_x = Math.abs(dx) ;
		int abs_y = Math.abs(dy) ;
		int distance ;
		// A Manhattan distance of 3 or less counts as arrived. This also keeps longest above zero
		// for the divisions below.
		if ((distance = abs_x + abs_y) <= 3) return false ;
		if (distance <= step_size && isPathClear(this, stats[0], stats[1])) {
				posX = stats[0] ;
				posY = stats[1] ;
				return false ;
				}
		int longest = abs_x > abs_y ? abs_x : abs_y ;

		// Fixed point step along the longest axis
		int x_off = (dx * step_size << 6) / longest ;
		int y_off = (dy * step_size << 6) / longest ;

		// + binds tighter than >>, so this is ((posX<<6)+x_off)>>6. The arithmetic shift floors,
		// so a -32 step moves one pixel back.
		x_off = (posX<<6) + x_off >> 6 ;
		y_off = (posY<<6) + y_off >> 6 ;

		if (isPathClear(this, x_off, y_off)) {
			posX = x_off ;
			posY = y_off ;
			return true ;
			}
		return false ;
	  }

	private void setTargetPos(short new_x, short new_y) {
		stats[0] = new_x ;
		stats[1] = new_y ;
		}

	/**
	 * The state is assigned directly instead of through setMode2, so no turn check runs and no
	 * frame is chosen. params[8]=1 marks the rising phase.
	 */
	private void reset2() {
		flags |= 0x4000 ;
		attrs = new byte[5] ;
		stats = new short[2] ;
		params = new int[9] ;
		timer2 = 0 ;
		stats[0] = -1 ;
		stats[1] = -1 ;
		attrs[1] = 0 ;
		attrs[2] = 120 ;
		// The result is 41..59 (or 50..59 for non-negative draws), which fits in a byte.
		attrs[3] = (byte) (50 + (Game.random.nextInt() % 10)) ;
		attrs[4] = (byte) (10 + (Game.random.nextInt() % 10)) ;
		attrs[0] = 0 ;
		params[0] = params[1] = params[2] = params[3] = params[4] =
		params[5] = params[6] = -1 ; params[8] = 1 ;
		params[7] = -1 ;
		timer = 1 ;
		state = 2 ;
		typeIndex = 19 ;
		target = null ;
		}

	// Execute one step for a leaping entity
	private void updateAdvanced() {

		if ((flags & 0x10) != 0) return ;

		advanceFrame() ;

		// Entities on hold whose frames have expired end the cycle here
		if ((flags & 0x40) != 0) return ;

		// Decrement timeout
		if (!isOnScreen()) {
			if (attrs[1] == 1) {
				if (attrs[2] <= 0) {
						// The decrement is tied to level 1, the same as in state 7.
						if (attrs[0] == 1) selectedIndex-- ;
						Game.removeEntity(this) ;
						return ;
						}
				attrs[2]-- ;
				}
			}
		else {
			attrs[2] = 120 ;
			if (attrs[3] > 0) attrs[3]-- ;
			}

		// Only level-1 entities arm the off-screen timeout. Being on screen never sets attrs[1] in
		// this variant.
		if (attrs[0] == 1) attrs[1] = 1 ;

		Entity osity = this.target ;
		if (osity != null && state != 7 && this.overlapsTargetSmall()) {
			if ((osity.type == 0 && osity.isCharging())
				|| (target.type == 9 && target.attrs[9] > 20)
				|| (target.type == 12 && target.attrs[15] > animTable[target.attrs[8]][1] - animTable[target.attrs[8]][2])) {
				// Move away from the target
				int[] OFFSETS = new int[] {60, 45, 30, 15, 0, -15, -30, -45, -60} ;
				short new_loc[] = this.findPositionAround(20, this.target, OFFSETS, false) ;
				if (new_loc != null) {
					this.setTarget(new_loc[0], new_loc[1]) ;
					this.posX = new_loc[0] ;
					this.posY = new_loc[1] ;
					}
				// The retreat in state 6 lasts at least 15 updates.
				attrs[4] = 15 ;

				setAction(6) ;
				// Retreat 24 units away from the target, along the axis the entity faces: 1 and 3
				// horizontal, 0 and 2 vertical.
				int addY = osity.posY <= posY ? 24 : -24 ;
				int addX = osity.posX <= posX ? 24 : -24 ;

				if (getFacing() == 3 || getFacing() == 1) {
					this.setTarget((short) (posX+addX), (short) posY) ;
					}
				else if (getFacing() == 0 || getFacing() == 2) {
					this.setTarget((short) posX, (short) (posY+addY)) ;
					}
				}
			else if ((osity.type == 0 && osity.state != 8)
							|| (osity.type == 12 && osity.state != 8)
							|| (osity.type == 9 && osity.state != 8 && osity.canAssist())) {
				if (target == null || (target == Game.player && Game.playerOrder == 3)) {
					attrs[4] = (byte) (10 + (Game.random.nextInt() % 10)) ;
					attrs[3] = (byte) (10 + (Game.random.nextInt() % 10)) ;
					setAction(1) ;
					}

				// Contact during a leap (state 5) deals 5 damage.
				if (state == 5) osity.applyHit(12, 5, this) ;
				}
			}

		switch(state) {

			case 1: {
				if (attrs[4] > 0) attrs[4]-- ;

				target = this.findNearestTarget() ;
				Entity found = target ;
				if (found == null || !this.isPathClear(found, posX, posY)) return ;

				boolean maxrange = this.getDistanceBand(target, 20, 80, Rules.maxRange) <= 1 ;
				boolean onHazard = Game.isHazard(posX, posY) ;

				// A leap needs an expired attrs[3] cooldown, a target within band 1, non-hazard
				// ground and an unblocked line.
				if (attrs[3] <= 0 && maxrange
						&& !onHazard
						&& !Game.isLineBlocked(posX, posY, found.posX, found.posY, 3)) {
					setAction(4) ;
					return ;
					}

				if (attrs[4] <= 0) {
					int search_radius = maxrange ? 16 : Ranges.attackRange ;
					int[] OFFSETS = new int[] {60, 45, 30, 15, 0, -15, -30, -45, -60} ;
					short new_loc[] = this.findPositionAround(search_radius, this.target, OFFSETS, false) ;
					if (new_loc != null) {
						this.setTarget(new_loc[0], new_loc[1]) ;
						int matched = Game.random.nextInt() % 10 ;
						attrs[3] = (byte) (matched + 10) ;
						this.setAction(2) ;
						}
					}
				return ;
				}

			case 2: {
				if ((osity = this.target) != null && this.canTarget(osity)) {

					if (this.getDistanceBand(target, 20, 80, Rules.maxRange) <= 1) {
						if (!Game.isHazard(posX, posY)) {
							int g = posX ;
							int h = posY ;
							// Keep both entities out of the line check
							this.flags |= 0x0080 ;
							osity.flags |= 0x0080 ;
							Game.markLine(osity.posX, osity.posY, g, h, 1) ;
							boolean clear = !Game.isLineBlocked(osity.posX, osity.posY, g, h, 3) ;
							if (clear) {
								clear = !Game.isLineOccupied(osity.posX, osity.posY, g, h, 1) ;
								}
							this.flags &= ~0x0080 ;
							osity.flags &= ~0x0080 ;

							if (clear) {
								if (attrs[3] <= 0 && this.isFrameDone()) {
									this.faceTarget(osity) ;
									setAction(4) ;
									}
								return ;
								}
							}
						}
					else if (attrs[3] <= 0) {
						int[] OFFSETS = new int[] {60, 45, 30, 15, 0, -15, -30, -45, -60} ;
						short new_loc[] = this.findPositionAround(80, this.target, OFFSETS, false) ;
						if (new_loc != null) {
							attrs[3] = (byte) (10 + (Game.random.nextInt() % 10)) ;
							this.setTarget(new_loc[0], new_loc[1]) ;
							// Force the state change so the animation restarts
							this.state = Integer.MIN_VALUE ;
							this.setAction(2) ;
							}
						}

					if (!this.stepToward(3))	{
						attrs[4] = (byte) (10 + (Game.random.nextInt() % 10)) ;
						attrs[3] = (byte) (10 + (Game.random.nextInt() % 10)) ;
						this.faceTarget(osity) ;
						this.setAction(1) ;
						return ;
						}
					// The walk frame is reselected only when the facing changed.
					if (mapX != 4+getFacing()) {
						setFrame(4+getFacing()) ;
						}
					return ;
					}

				// Lost track of the target
				attrs[4] = (byte) (10 + (Game.random.nextInt() % 10)) ;
				attrs[3] = (byte) (10 + (Game.random.nextInt() % 10)) ;
				this.setAction(1) ;
				this.setTarget((short)posX, (short)posY) ;
				return ;
				}

			case 3:
				if (isFrameDone()) setAction(1) ;
				return ;

			case 4:
				if (isFrameDone()) {
					if (target == null || (target == Game.player && Game.playerOrder == 3)) {
						attrs[4] = (byte) (10 + (Game.random.nextInt() % 10)) ;
						attrs[3] = (byte) (10 + (Game.random.nextInt() % 10)) ;
						setAction(1) ;
						return ;
						}
					faceTarget(target) ;
					setAction(5) ;
					}
				return ;

			// Leaping toward the target
			case 5:
				if (this.target != null) {
					osity = target ;
					if (!this.overlapsTargetSmall()) {

						int[] parameters = params ;
						boolean airborne ;

						// Land once the height drops low enough
						if ((parameters[2] + parameters[5]) >> 6 <= 10) {
							airborne = false ;
							}
						else {
							parameters[0] += parameters[3] ;
							parameters[1] += parameters[4] ;
							parameters[2] += parameters[5] ;

							if (parameters[8] == 1)	{
								// Gravity is -10, so params[7] grows by 10 each rising update: -1,
								// 9, 19 and so on. It is added to the height.
								parameters[7] -= parameters[6] ;
								parameters[2] += parameters[7] ;
								// Past the top of the arc, start coming down
								if ((parameters[2]>>6) > 30) {
									parameters[8] = 0 ;
									parameters[5] = -parameters[5] ;
									}
								}
							else {
								// While falling, params[7] shrinks by 10 each update.
								parameters[7] += parameters[6] ;
								parameters[2] += parameters[7] ;
								}

							int g = posX ;
							int h = posY ;

							posX = parameters[0]>>6 ;
							posY = parameters[1]>>6 ;
							if (Game.isBlocked(posX, posY)) {
								// Bounce back the way it came
								posX = g ;
								posY = h ;
								// (facing + 2) % 4 reverses the facing, for example 1 to 3.
								setFacing((getFacing() + 2)%4) ;
								airborne = false ;
								}
							else airborne = true ;
							}

						if (!airborne) {
							attrs[4] = (byte) (20 + (Game.random.nextInt() % 10)) ;
							attrs[3] = (byte) (20 + (Game.random.nextInt() % 10)) ;
							faceTarget(osity) ;
							setAction(1) ;
							return ;
							}
						if (mapX != getFacing()) {
							setFrame(getFacing()) ;
							return ;
							}
						}
					else {
						// Landed on an entity
						if (Game.findEntityAt(posX, posY, 0)) {
							// This uses the index left in Game.foundIndex by findEntityAt.
							Entity hit = Game.entities[Game.foundIndex] ;
							int g = hit.posX ;
							// The puff is raised by the current leap height in pixels.
							int h = hit.posY - (params[2]>>6) ;

							Entity shoveChunk = Game.allocEntity(Game.findFreeSlot(5)) ;
							shoveChunk.posX = g ;
							shoveChunk.posY = h ;
							shoveChunk.typeIndex = 0 ;
							shoveChunk.flags |= 0x0800 ;
							shoveChunk.timer = 1 ;
							shoveChunk.setFrame(83) ;
							}

						faceTarget(osity) ;
						attrs[4] = (byte) (20 + (Game.random.nextInt() % 15)) ;
						attrs[3] = (byte) (20 + (Game.random.nextInt() % 15)) ;
						setAction(1) ;
						}
					}
				return ;

			case 6:
				if (attrs[4] > 0) attrs[4]-- ;
				// The retreat ends only when both the frames are done and attrs[4] has run out.
				if (this.isFrameDone() && attrs[4] <= 0) {
					int matched = Game.random.nextInt() % 10 ;
					attrs[3] = (byte) (matched + 10) ;
					attrs[4] = (byte) (matched + 10) ;
					setAction(1) ;
					return ;
					}
				this.stepToward(12) ;
				return ;

			// Remove it from the screen and the list of active entities
			case 7:
				if (isFrameDone()) {
					if (attrs[0] == 1) selectedIndex-- ;
					Game.removeEntity(this) ;
					}
				break ;

			default:
				break ;
			}
		}

	// State change for leaping entities
	private void setAction(int new_mode) {

		// Transitioning to the same state has no effect
		if (state == new_mode) return ;

		state = new_mode ;
		flags &= ~0x1000 ;
		flags &= ~0x80 ;
		timer = 1 ;

		// Flag 0x400 is set only in states 0, 3 and 7.
		if (state != 0 && state != 3 && state != 7) flags &= ~0x400 ;
		else flags |= 0x400 ;

		switch (state) {

			case 1: setFrame(getFacing()) ; return ;

			case 2: setFrame(4 + getFacing()) ; return ;

			case 3: setFrame(4 + getFacing()) ; return ;

			// Prepare a leap toward the target
			case 4:
				if (this.target != null) {
					Entity osity = target ;
					int i = posX, j = posY ;

					int k = osity.posX - i ;
					int l = osity.posY - j ;

					// Pick a random diagonal when standing right on top of the target
					if (k == 0 && l == 0) {
						// The random diagonal keeps the distance, and so the divisor below, from
						// being zero.
						if (Game.randomInt(2) > 0) k = 1 ;
						else k = -1 ;
						int rand = Game.randomInt(2) ;
						if (rand > 0) l = 1 ;
						if (rand == 0) l = -1 ;
						}

					// If Game.sqrt is an integer square root, this is about 768/distance. For
					// k=30, l=40: sqrt(160000)=400, <<3 gives 3200, and speed=15, so vx=450 and
					// vy=600 (about 12 px per update in total) with lift 450.
					int speed = 49152/(Game.sqrt((k*k + l*l)<<6)<<3) ;
					int vx = k * speed ;
					int vy = l * speed ;
					int lift = speed * 30 ;

					int[] parameters = params ;
					parameters[0] = i<<6 ;
					parameters[1] = j<<6 ;
					// Take off at a height of 10
					parameters[2] = 640 ;
					posX = i ;
					posY = j ;
					parameters[3] = (short)vx ;
					parameters[4] = (short)vy ;
					parameters[5] = (short)lift ;
					parameters[6] = -10 ;
					faceTarget(osity) ;
					parameters[8] = 1 ;
					parameters[7] = -1 ;
					}
				setFrame(getFacing()) ;
				return ;

			case 5: setFrame(4 + getFacing()) ; return ;

			case 6: setFrame(8 + getFacing()) ; return ;

			case 7: {
				setFrame(12) ;
				Entity shoveChunk = Game.allocEntity(Game.findFreeSlot(5)) ;
				shoveChunk.posX = posX ;
				shoveChunk.posY = posY ;
				shoveChunk.typeIndex = 0 ;
				shoveChunk.flags |= 0x0800 ;
				shoveChunk.timer = 1 ;
				shoveChunk.setFrame(111) ;
				Game.triggerEvent(3, owner, 32) ;
				break ;
				}

			default: break ;
			}
		}

	// Smaller own box against a 16x16 box around the target
	private boolean overlapsTargetSmall() {
		int enemy_box[] = new int[4] ;
		Game.setRect(enemy_box, target.posX - 8, target.posY - 8, 16, 16) ;
		int gbi_square[] = new int[4] ;
		Game.setRect(gbi_square, posX - 5, posY - 5, 10, 10) ;
		return Game.intersects(gbi_square, enemy_box) ;
		}
}
