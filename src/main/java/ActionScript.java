/*
 * Runs one scripted behaviour for an Actor. readCommand parses a single command from the start of
 * the byte array: a type byte, then fields for that type. After that, update is called once per
 * tick and advances the command until finished becomes 1. Sprite switches, child removals and
 * zero-length moves take effect inside readCommand. Other commands ramp the owner's velocity,
 * heading or speed, spawn copies of pooled actors, steer toward a target or bob. readCommand must
 * run before update, since update switches on the type it stores.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

//Runs predefined actor behaviors
public class ActionScript {
	public static ActionScript create(Actor owner, byte[] actions) {
		return new ActionScript(owner, actions);
	}
	
	private ActionScript(Actor owner, byte[] actions) {
		this.owner = owner;
		this.data = actions;
	}
	
	//Reads an action command from the script data
	public void readCommand() throws Exception {
		// A new stream over the whole array means every call parses the same command from offset
		// 0. Counters such as finished, spawnedCount, durationCounter and angleProgress are not
		// reset here.
		DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
		
		type = stream.readByte();
		switch(type) {
			case 0:		//move
				targetX = stream.readShort();
				targetY = stream.readShort();
				int xLength = stream.read();
				int yLength = stream.read();
				// A zero length applies the target at once, otherwise the step is the integer
				// quotient, e.g. target 100 from velocity 0 over 3 ticks gives 33 per tick (a quotient
				// of 0 steps by 1 toward the target), and update() clamps the last step onto it.
				if (xLength == 0) owner.setVelocity(targetX, owner.velY);
				else if ((stepX = (targetX - owner.velX) / xLength) == 0) stepX = targetX > owner.velX ? 1 : -1;
				if (yLength == 0) owner.setVelocity(owner.velX, targetY);
				else if ((stepY = (targetY - owner.velY) / yLength) == 0) stepY = targetY > owner.velY ? 1 : -1;
				// Only when both axes were applied at once does the move finish without any update
				// ticks.
				if (xLength == 0 && yLength == 0) finished = 1;
				break;
				
			case 1: {	//change heading
				int setAngle = -1, setSpeed = -1;
				targetAngle = resolveAngle(stream.readShort());
				angleStep = stream.readShort();
				// The value -1 in setAngle or setSpeed means that part is not snapped. A zero
				// angleStep or a heading already on target snaps the angle now.
				if (angleStep == 0 || targetAngle == owner.heading) setAngle = targetAngle;
				targetSpeed = stream.readShort();
				int speedLength = stream.read();
				// A negative speed target means keep the current speed, which then counts as
				// already reached.
				if (targetSpeed < 0) {
					targetSpeed = owner.speed;
				}
				if (speedLength == 0 || targetSpeed == owner.speed) setSpeed = targetSpeed;
				else if ((speedStep = (targetSpeed - owner.speed) / speedLength) == 0) speedStep = targetSpeed > owner.speed ? 1 : -1;
				
				// Snapped parts go out in one setHeading call. Any part that is not snapped keeps
				// its current value so update can ramp it.
				if (setAngle != -1 || setSpeed != -1) {
					int speed = owner.speed, angle = owner.heading;
					if (setAngle != -1) angle = setAngle;
					if (setSpeed != -1) speed = setSpeed;
					owner.setHeading(speed, angle);
				}
				if (setAngle != -1 && setSpeed != -1) finished = 1;			
			} break;
			
			case 2: {	//switch sprite
				byte newSequence = stream.readByte();
				byte time = stream.readByte();
				byte timerReset = stream.readByte();		//not necessarily the same as time
				boolean explode = stream.readBoolean();
				byte frame = stream.readByte();
				
				owner.timer = time;
				owner.timerReset = timerReset;
				owner.timerCount = timerReset;
				owner.explodes = explode;
				// -1 leaves the current animation or frame in place, while the timer fields are
				// always overwritten.
				if (newSequence != -1) owner.sprite.setAnimation(newSequence);
				if (frame != -1) owner.sprite.setFrame(frame);
				
				finished = 1;
			} break;
			
			case 3:
				// Each burst spawns spawnCount copies of owner.pool[spawnIndex] aimed at
				// spawnAngle plus multiples of angleSpacing, with speed starting at spawnStart and
				// growing by spawnStep per shot. spawnInterval 0 fires a burst in one tick;
				// otherwise one shot leaves every spawnInterval ticks.
				spawnAngle = stream.readShort();
				angleSpacing = stream.readShort();
				spawnCount = stream.readShort();
				spawnInterval = stream.readShort();
				spawnIndex = stream.readByte();
				spawnTimer = spawnInterval;
				spawnStart = stream.readShort();
				spawnDuration = stream.readByte();
				burstTicks = stream.readByte();
				burstTimer = burstTicks;
				spawnStep = stream.readShort();
				spawnPos = spawnStart;
				spawnVariant = stream.read();
				break;
			
			case 4: {	//aim at nearest enemy
				int angle = resolveAngle(stream.readShort());
				// resolveAngle returns -1 unchanged, so -1 here means keep the current heading.
				if (angle == -1) angle = owner.heading;
				turnSpeed = stream.readShort();
				lifeTicks = stream.readShort();
				
				//initial, quick aim
				owner.setHeading(owner.speed, angle);
				
				// Candidates come from layer list 1, or from list 2 when the owner's type is 1.
				// Only faction 0 actors count, and the smallest Manhattan distance |dx|+|dy| wins,
				// with ties keeping the first one found.
				int list = 1;
				if (owner.type == 1) list = 2;
				Actor best = null;
				int dist = 0x7fffffff;
				for (int i = 0; i < owner.game.layerLists[list].size(); i++) {
					Actor test = (Actor)owner.game.layerLists[list].elementAt(i);
					if (test.faction == 0) {
						int testDist = Math.abs(test.posX - owner.posX) + Math.abs(test.posY - owner.posY);
						if (testDist < dist) {
							dist = testDist;
							best = test;
						}
					}
				}
				target = best;
				// With no candidate, the command ends right after the initial aim.
				if (target == null) finished = 1;
			} break;
			
			case 5:	//bob
				scaleX = stream.readShort();
				scaleY = stream.readShort();
				short startAngle = stream.readShort();
				stepAngle = stream.readShort();
				cycles = stream.readShort();
				
				currentAngle = startAngle;
				// update restores this saved velocity when the bob ends.
				homeX = owner.velX;
				homeY = owner.velY;
				break;
			
			case 6:		//wait
				waitTicks = stream.readShort();
				break;
			
			case 7:
				int layerID = stream.read();
				owner.removeChild(layerID);
				finished = 1;
				break;
			
			case 8:		//move to sprite location w/ decay
				// Shifting by 10 bits puts the target in the same fixed-point units as posX and
				// posY, which update subtracts it from.
				moveToX = stream.readShort() << 10;
				moveToY = stream.readShort() << 10;
				speedLimit = stream.readShort();
				speedDivisor = stream.read();
				if (speedLimit == 0 || speedDivisor == 0) {	//no formula -> instant move
					// Finishing here also keeps update from dividing by a zero speedDivisor.
					owner.moveTo(moveToX, moveToY, true);
					finished = 1;
				}
				break;
		}
		
		stream.close();
	}
	
	//Get 360-degree-based angle targeting
	public int resolveAngle(int angle) {
		//automatic "level" target
		if (angle > -1360 && angle < -640) return angle + 1000 + resolveAngle(owner.game.level);
		//relative "ahead" target
		else if (angle > -2360 && angle < -1640) return angle + 2000 + owner.heading;
		else return angle;
	}
	
	//Returns angle to use to hit the input Actor
	public int angleTo(Actor target) {
		// The x difference is owner minus target and the y difference is target minus owner. The
		// aim command compares the result directly with owner.heading.
		return Screen.atan2Deg(owner.posX - target.posX, target.posY - owner.posY);
	}
	
	//Script state
	public byte finished;
	/**
	 * finished changes from 0 to 1, after which update returns at once. type selects which field
	 * group below is in use.
	 */
	public byte type;
	public Actor owner;
	public byte[] data;
	
	//type 0
	public int targetX, targetY, stepX, stepY;
	//type 1
	public int targetAngle, angleStep, targetSpeed, speedStep;
	//type 3
	public int spawnAngle, angleSpacing, spawnCount,
		spawnInterval, spawnIndex, spawnTimer, durationCounter, burstTimer,
		spawnStart, spawnDuration, spawnStep, spawnedCount,
		burstTicks, spawnPos;
	public int spawnVariant;
	/**
	 * burstDone marks a completed burst that is waiting out burstTimer.
	 */
	public boolean burstDone;
	//type 4
	public int turnSpeed, lifeTicks;
	public Actor target;
	//type 5
	public int scaleX, scaleY, stepAngle, cycles, currentAngle, angleProgress, homeX, homeY;
	//type 6
	public int waitTicks;
	//type 8
	public int moveToX, moveToY, speedLimit, speedDivisor;

	//Updates scripted actions
	public void update() throws Exception {
		if (finished == 1) return;
		
		switch(type) {
			case 0:		//move
				// The clamp lands exactly on the target, e.g. 0 to 100 in steps of 33 gives 33,
				// 66, 99, 100.
				int nextX = owner.velX + stepX, nextY = owner.velY + stepY;
				if (stepX > 0) {
					if (nextX > targetX) nextX = targetX;
				} else if (stepX < 0) {
					if (nextX < targetX) nextX = targetX;
				}
				if (stepY > 0) {
					if (nextY > targetY) nextY = targetY;
				} else if (stepY < 0) {
					if (nextY < targetY) nextY = targetY;
				}
				
				owner.setVelocity(nextX, nextY);
				if (nextX == targetX && nextY == targetY) finished = 1;
				break;
			
			case 1: {	//change heading
				int angle = owner.heading, speed = owner.speed;
				
				//magnitude and direction
				if (angle != targetAngle) {
					int before = owner.heading;
					angle += angleStep;
					// A step that crosses the target without wrapping clamps to it; otherwise the
					// angle wraps once. For example, heading 350 with step 20 and target 10 gives
					// 370, which wraps to 10 and finishes.
					if (angleStep > 0 && angle >= targetAngle && before < targetAngle || angleStep < 0 && angle <= targetAngle && before > targetAngle) angle = targetAngle;
					else if (angle > 360) angle -= 360;
					else if (angle < 0) angle += 360;
				}
				if (speed != targetSpeed) {
					speed = owner.speed + speedStep;
					if (speedStep > 0 && speed > targetSpeed || speedStep < 0 && speed < targetSpeed) speed = targetSpeed; 
				}
				owner.setHeading(speed, angle);
				
				if (angle == targetAngle && speed == targetSpeed) finished = 1;
			} break;
			
			case 3:	//multiprojectile spawn
				// burstTimer counts down to -1 before the next burst, so burstTicks 2 idles for 3
				// ticks. The shot count and speed restart at that point.
				if (burstDone) {
					burstTimer--;
					if (burstTimer <= -1) {
						spawnedCount = 0;
						spawnPos = spawnStart;
						burstTimer = burstTicks;
						burstDone = false;
					}
					break;
				} else if (spawnInterval == 0) {	//batch
					// The parent's anchor offset is computed once, and all spawnCount shots leave
					// from it in this tick.
					Actor parent = owner.pool[spawnIndex], test = null;
					byte[] weaponMount = owner.sprite.getAnchorOffset(spawnVariant, parent.sprite);
					int[] spawnPoint = {owner.sprite.x + weaponMount[0], owner.sprite.y + weaponMount[1]};
					
					for (int i = 0; i < spawnCount; i++) {
						test = new Actor(parent);
						int heading = resolveAngle(spawnAngle);
						heading += i * angleSpacing;
						if (heading < 0) heading += 360;
						test.setHeading(spawnPos, heading);
						test.teleport(0, 0);
						test.moveAligned(spawnPoint[0], spawnPoint[1], Graphics.TOP | Graphics.LEFT, true);
						test.owner = owner;
						test.register();
						
						spawnPos += spawnStep;
					}
					// One muzzle effect is placed at the last actor spawned in the loop, and only
					// for faction 1 parents.
					if (parent.faction == 1) {
						Actor muzzle = new Actor();
						muzzle.sprite = new Sprite(owner.game.enemyShoot);
						muzzle.explodes = true;
						muzzle.timer = 1;
						muzzle.timerReset = 1;
						muzzle.timerCount = 1;
						muzzle.effectType = 5;
						muzzle.teleport(test.posX, test.posY);
						muzzle.register();
					}
					
					burstDone = true;
				} else {	//zigzag
					spawnTimer--;
					// spawnInterval 3 fires on every third tick, and each shot adds spawnedCount *
					// angleSpacing to its heading.
					if (spawnTimer <= 0) {
						Actor test = new Actor(owner.pool[spawnIndex]);
						int heading = resolveAngle(spawnAngle);
						heading += spawnedCount * angleSpacing;
						if (heading < 0) heading += 360;
						test.setHeading(spawnPos, heading);
						byte[] weaponMount = owner.sprite.getAnchorOffset(spawnVariant, test.sprite);
						test.teleport(0, 0);
						test.moveAligned(owner.sprite.x + weaponMount[0], owner.sprite.y + weaponMount[1], Graphics.TOP | Graphics.LEFT, true);
						test.owner = owner;
						test.register();
						
						spawnTimer = spawnInterval;
						spawnedCount++;
						spawnPos += spawnStep;
						if (test.faction == 1) {
							Actor muzzle = new Actor();
							muzzle.sprite = new Sprite(owner.game.enemyShoot);
							muzzle.explodes = true;
							muzzle.timer = 1;
							muzzle.timerReset = 1;
							muzzle.timerCount = 1;
							muzzle.effectType = 5;
							muzzle.teleport(test.posX, test.posY);
							muzzle.register();
						}
						
						if (spawnedCount >= spawnCount) burstDone = true;
					}
				}
				
				if (burstDone) {
					// durationCounter only grows in the tick a burst completes, because the
					// waiting branch breaks first; so spawnDuration 3 ends after the third burst.
					durationCounter++;
					if (durationCounter >= spawnDuration) finished = 1;
				}
				break;
			
			case 4: {	//aim at nearest enemy
				// lifeTicks 0 or less steers with no limit. Otherwise the value is decremented
				// first, so lifeTicks 3 steers for two ticks and ends on the third.
				if (lifeTicks <= 0 || --lifeTicks > 0) {
					if (owner.game.actorList.contains(target)) {
						int turnSpeed = this.turnSpeed;
						int targetAngle = angleTo(target);
						// The turn takes the shorter way. A difference in (0,180] or at most -180
						// turns positive, anything else negative; e.g. heading 350 toward 10 gives
						// -340 and turns positive.
						int opt = targetAngle - owner.heading;
						if (opt > 0) {
							if (opt > 180) turnSpeed = -turnSpeed;
						} else {
							if (opt > -180) turnSpeed = -turnSpeed;
						}
						int before = owner.heading;
						int heading = owner.heading + turnSpeed;
						if (turnSpeed > 0 && heading >= targetAngle && before < targetAngle || turnSpeed < 0 && heading <= targetAngle && before > targetAngle) heading = targetAngle;
						else if (heading > 360) heading -= 360;
						else if (heading < 0) heading += 360;
						owner.setHeading(owner.speed, heading);
						break;
					}
				}
				
				finished = 1;
			} break;
			
			case 5:	//bob
				// With cycles 2 and stepAngle 30, the bob runs for 24 ticks and restores homeX and
				// homeY on the 25th.
				if (angleProgress >= cycles * 360) {
					owner.setVelocity(homeX, homeY);
					finished = 1;
					return;
				} else {
					angleProgress += stepAngle;
				}
				int before = currentAngle % 360;
				int angle = before + stepAngle;
				// Velocity is this tick's change in Screen.sin times scaleX or scaleY. An axis
				// whose scale is 0 or less keeps its current velocity.
				short phaseShift = Screen.sin(before);
				int currentSin = Screen.sin(angle) - phaseShift;
				int xVal = owner.velX, yVal = owner.velY;
				if (scaleX > 0) xVal = currentSin * scaleX;
				if (scaleY > 0) yVal = currentSin * scaleY;
				owner.setVelocity(xVal, yVal);
				currentAngle = angle;
				break;
			
			case 6:		//wait
				waitTicks--;
				// waitTicks of 1 or 0 ends on the first update.
				if (waitTicks <= 0) finished = 1;
				break;
			
			case 8:		//move toward target position with decay
				int toX, toY;
				toX = moveToX - owner.posX;
				toY = moveToY - owner.posY;
				owner.setVelocity(toX, toY);
				// At 512 or below, which is half of 1<<10, the owner stops and is placed exactly
				// on the target.
				if (owner.speed <= 512) {
					owner.setHeading(0, owner.heading);
					owner.moveTo(moveToX, moveToY, false);
					finished = 1;
				} else {
					// Each tick the speed is divided by speedDivisor and capped at speedLimit,
					// giving a decaying approach.
					int speed = owner.speed / speedDivisor;
					// For example, speed 10240 with divisor 4 gives 2560, which a speedLimit of
					// 2000 then caps.
					if (speed > speedLimit) speed = speedLimit;
					if (speed != owner.speed) owner.setHeading(speed, owner.heading);
				}
		}
	}
}
