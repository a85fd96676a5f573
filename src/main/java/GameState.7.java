public final class GameState
{
    private static final int[] neighborOffsets   = new int[]{
            -1, -1,   0, -1,   1, -1,
            -1,  0,            1,  0,
            -1,  1,   0,  1,   1,  1
    };
    private static final int[] slotOffsetsA      = new int[]{
        4, -2, 4, -3, 4, -4, 4, -5,
        3, -2, 3, -3, 3, -4
    };
    private static final int[] slotOffsetsB      = new int[]{
        -2, -2, -2, -3, -2, -4, -1, -2,
        -1, -3, -1, -4, -1, -5
    };
    public static final int[] stepPattern      = new int[]{ 2, 1, 0, 1, -2, 1 };
    public static final int[] bonusValues       = new int[]{
            0, 0, 4,   0, 0, 344,   0, 0, 345,
            0, 0, 87,  0, 0, 139,   0, 0, 306
    };
    public static final int[] counters            = new int[6];
    private static int[] pairBuffer  = new int[2];
    private static final int[] boardCells;
    private static final int[] trackPoints2    = new int[]{
            -5500, 19500, 5700, 19500, -9200,  20000,  8000,
            20000, -13000, 20500, 13250,     20500,  -4000, 16000,
            2600,  16000, -7000,  16500,     8500,    16500,
            -10000, 16000, 11000, 16000, -14700, 15500,  13500,
            15500
    };
    public static final int[] colorCodes    = new int[]{ 0x224466, 0x55FF, 0, 0 };
    public static final int[] stepDeltas   = new int[4];
    public static final int[] dimensions   = new int[2];
    public static final int[][] courseTable;
    private static int elapsed;
    private static int minDelay;
    private static int randomDelay;

    public static Unit[] entities;
    public static byte[] entityFlags;
    public static String statusText;

    private static int anchorX;
    private static int anchorY;
    private static int anchorStep;
    private static int anchorSubStep;
    private static int[] anchorPos;
    public static int activeSide2;
    private static int otherSide;
    public static Unit[] units;
    public static Unit playerCar;
    public static Unit cursorEntity;
    public static int[][] pieceDeltas = new int[2][];
    private static int aiPhase;
    private static int fxTimer;
    public static int lastLane = -1;
    private static int cooldown;
    public static int mode;
    private static int focusX;
    private static int focusY;
    public static int flags;
    private static Unit aimedCar;
    private static Unit aimTarget;
    private static int aimX;
    private static int aimY;
    public static Unit leader;
    public static int killCount;
    public static int levelIndex;
    public static int scoreA;
    public static int baseValue;

    public static void layoutFormation(Unit playerUnit)
    {
        int focusXLocal = focusX;
        int focusYLocal = focusY;
        // True only when the focus lies inside the active side's box: x beyond ±9216 and |y| under
        // 5161. Only that case picks the 254 group and may snap to the inner corner.
        if(((activeSide2==1&&focusXLocal>9216)||(activeSide2==0&&focusXLocal<-9216))&&focusYLocal<5161&&focusYLocal>-5161)
        {
            if(playerUnit==null)
                leader = findNearest(activeSide2, 254, false, true);
            else
                leader = playerUnit;
            // Deep in the box the focus snaps to a corner (±12032, ±2345). The sign of each axis
            // picks which corner.
            if((focusXLocal>12032||focusXLocal<-12032)&&focusYLocal<2345&&focusYLocal>-2345)
            {
                if(focusXLocal>0)
                    focusXLocal = 12032;
                else
                    focusXLocal = -12032;
                if(focusYLocal>0)
                    focusYLocal = 2345;
                else
                    focusYLocal = -2345;
            }
        } else
        {
            if(playerUnit==null)
                leader = findNearest(activeSide2, 7, false, true);
            else
                leader = playerUnit;
            if(focusXLocal<-13440)
                focusXLocal = -13440;
            else if(focusXLocal>13440)
                focusXLocal = 13440;
            if(focusYLocal<-8704)
                focusYLocal = -8704;
            else
            if(focusYLocal>8704)
                focusYLocal = 8704;
        }
        RaceCamera.setCamera(focusXLocal, focusYLocal, 36, true);
        // dirY starts as the plain opposite of the focus y. It is read again below as
        // -focusYLocal, so the ±1093 nudge in phase 4 moves only the line of slots and not the
        // leader's heading.
        int dirX = activeSide2==0?13440-focusXLocal:-13440-focusXLocal;
        int dirY = -focusYLocal;
        if(activeSide2==0&&focusXLocal>3200)
        {
            pairBuffer[1] = 0;
            if(focusXLocal>9216)
            {
                aiPhase = 2;
                if(GameScreen.gameType == 32)
                    pairBuffer[0] = 12160;
                else
                    pairBuffer[0] = 10880;
            } else
            if(focusYLocal>5161||focusYLocal<-5161)
            {
                aiPhase = 3;
                pairBuffer[0] = 12160;
            } else
            {
                aiPhase = 4;
                pairBuffer[0] = 12160;
                if(focusYLocal<0)
                    dirY = dirY - 1093;
                else
                    dirY = dirY + 1093;
            }
        } else
        if(activeSide2==1&&focusXLocal<-3200)
        {
            pairBuffer[1] = 0;
            if(focusXLocal<-9216)
            {
                aiPhase = 2;
                pairBuffer[0] = -10880;
            } else
            if(focusYLocal>5161||focusYLocal<-5161)
            {
                aiPhase = 3;
                pairBuffer[0] = -12160;
            } else
            {
                aiPhase = 4;
                pairBuffer[0] = -12160;
                if(focusYLocal<0)
                    dirY = dirY - 1093;
                else
                    dirY = dirY + 1093;
            }
        } else
        {
            aiPhase = 0;
        }
        if(GameScreen.gameType == 32)
        {
            setPauseState(true);
            for(int i = 0; i < 11; i++)
                units[i].dead = leader != units[i];

            // killCount indexes courseTable directly, so it must stay below the table length.
            if(courseTable[killCount][2]==0)
                aiPhase = 0;
            units[11].dead = courseTable[killCount][3]==0;
            // Units 12..21 beyond the first aiPhase are marked dead. With aiPhase 0 all of them
            // are.
            for(int i = 1; i < 11; i++)
                units[i + 11].dead = i > aiPhase;

        }
        // Clamped to at least 1 so the divisions below stay defined when the focus sits exactly on
        // the target point and the vector is zero.
        int rayLen = Engine.clampMin(Engine.vectorLength(dirX, dirY), 1);
        // 131072 / rayLen, shifted right by 8, scales the ray to about 512 units. For example,
        // dirX = 1000 and dirY = 0 give rayScale 131 and an offset of 1000*131>>8 = 511.
        int rayScale = 131072 / rayLen;
        (anchorPos = new int[2])[0] = focusXLocal + (dirX * rayScale >> 8);
        anchorPos[1] = focusYLocal + (dirY * rayScale >> 8);
        if(playerUnit!=null)
        {
            anchorX = anchorPos[0];
            anchorY = anchorPos[1];
            anchorStep = 0;
            anchorSubStep = 0;
        }
        if(aiPhase==0)
        {
            if(activeSide2==0)
            {
                Unit.setBounds(0, focusXLocal + 1280, 9216, -5161, 5161);
                Unit.setBounds(1, focusXLocal + 2560, 9216, -5161, 5161);
            } else
            {
                Unit.setBounds(0, -9216, focusXLocal - 2560, -5161, 5161);
                Unit.setBounds(1, -9216, focusXLocal - 1280, -5161, 5161);
            }
            Unit.commitLayout();
            if(GameScreen.gameType != 32)
            {
                mode = 3;
            } else
            {
                mode = 0;
                cooldown = 24;
            }
        } else
        {
            int nearY;
            int farY;
            if(focusYLocal>=-5161&&focusYLocal<=5161)
            {
                if(focusYLocal<0)
                {
                    nearY = -2345;
                    farY = 5161;
                } else
                {
                    nearY = -5161;
                    farY = 2345;
                }
            } else
            {
                nearY = -3753;
                farY = 3753;
            }
            if(activeSide2==0)
            {
                Unit.setBounds(0, 0, 12032, nearY, farY);
                Unit.setBounds(1, 9216, 12032, nearY, farY);
            } else
            {
                Unit.setBounds(0, -12032, -9216, nearY, farY);
                Unit.setBounds(1, -12032, 0, nearY, farY);
            }
            Unit.commitLayout();
            // First slot of the line, then the line is spread sideways across the ray
            int pdToAnchorScale = 599552 / rayLen;
            int slotX = focusXLocal + ((dirX * pdToAnchorScale) >> 8);
            int slotY = focusYLocal + ((dirY * pdToAnchorScale) >> 8);
            // 65536 / rayLen with >>8 gives a 256-unit sideways step. With >>9 times (aiPhase-1)
            // it gives a start offset of 128*(aiPhase-1), so aiPhase slots spaced 256 apart end up
            // centred on the ray.
            pdToAnchorScale = 65536 / rayLen;
            slotX += (dirY * pdToAnchorScale * (aiPhase - 1)) >> 9;
            slotY -= (dirX * pdToAnchorScale * (aiPhase - 1)) >> 9;
            int trackType;
            if(GameScreen.gameType == 32)
                trackType = 1;
            else
                trackType = 7;

            Unit[] trackList = findNearestList(otherSide, aiPhase, trackType, false, true);
            // Walks the list backwards. Null entries and units with flags bit 1 set are skipped
            // and take no slot, so the line is then not centred.
            for(int trackIdx = trackList.length; trackIdx-->0;)
                if(trackList[trackIdx]!=null&&(trackList[trackIdx].flags&1)==0)
                {
                    trackList[trackIdx].posX = slotX;
                    trackList[trackIdx].posY = slotY;
                    trackList[trackIdx].setAction(29, true);
                    slotX -= (dirY * pdToAnchorScale) >> 8;
                    slotY += (dirX * pdToAnchorScale) >> 8;
                }

            mode = 0;
            cooldown = 24;
        }
        Unit.setOffset(1792, activeSide2);
        Unit.setOffset(2342, otherSide);
        Unit.setStance(98, activeSide2);
        Unit.setStance(98, otherSide);
        Unit.setSpacing(93);

        leader.heading = Engine.angleOf(dirX, -focusYLocal);
        // Puts the leader 1280 units behind the camera along its heading. Only y is clamped
        // afterwards, to the asymmetric range -9270..9310.
        leader.posX = RaceCamera.cameraX - (Engine.cosOf(leader.heading) * 1280 >> 8);
        leader.posY = RaceCamera.cameraY - (Engine.sinOf(leader.heading) * 1280 >> 8);
        if(leader.posY<-9270)
            leader.posY = -9270;
        else
        if(leader.posY>9310)
            leader.posY = 9310;
        leader.velX = leader.velY = 0;
        if(leader.side == GameScreen.activePlayer)
        {
            leader.setAction(8, true);
            setFocus(leader);
        } else
        {
            leader.setAction(31, true);
        }
        if(aiPhase!=0)
        {
            Unit[] trackList;
            for(int i = (trackList = findNearestList(activeSide2, 5, 7, false, true)).length-1; i>=0; i--)
            {
                Unit trackUnit;
                if((trackUnit = trackList[i])==leader||trackUnit==null)
                    continue;
                if(activeSide2==0)
                    trackUnit.posX = 9600 + Engine.randomRange(0, 2048);
                else
                    trackUnit.posX = -11648 + Engine.randomRange(0, 2048);
                if(focusYLocal>5161||focusYLocal<-5161)
                    trackUnit.posY = -5161 + (Engine.randomRange(0, 5161)<<1);
                else
                if(focusYLocal<0)
                    trackUnit.posY = Engine.randomRange(0, 5161);
                else
                    trackUnit.posY = -5161 + Engine.randomRange(0, 5161);
                trackUnit.setAction(30, true);
            }

            Unit specialUnit;
            if(aiPhase==3&&(specialUnit = findNearest(activeSide2, 249, false, true))!=leader&&specialUnit!=null)
            {
                int specialHeading;
                // XOR mirrors the ±21 heading offset, so the special unit swings away from the
                // centre line for either side and either half.
                if((activeSide2==1)^(focusYLocal<0))
                    specialHeading = leader.heading + 21;
                else
                    specialHeading = leader.heading - 21;
                specialUnit.posX = focusXLocal + (2342 * Engine.cosOf(specialHeading) >> 8);
                specialUnit.posY = focusYLocal + (2342 * Engine.sinOf(specialHeading) >> 8);
                specialUnit.setAction(30, true);
            }
        }
        Unit otherUnit = findNearest(otherSide, 249, true, true);
        setFocus(otherUnit);
    }

    public static void layoutSpecial(Unit playerUnit)
    {
        // flags bit 16 picks the x side of the anchor and bit 64 picks its y row.
        if((flags&16)!=0)
            anchorPos[0] = -12928;
        else
            anchorPos[0] = 12928;
        if((flags&64)!=0)
            anchorPos[1] = 5888;
        else
            anchorPos[1] = -7936;
        if(playerUnit!=null)
        {
            anchorX = anchorPos[0];
            anchorY = anchorPos[1];
            anchorStep = 0;
            anchorSubStep = 0;
        }
        if(activeSide2==0)
            pairBuffer[0] = 12160;
        else
            pairBuffer[0] = -12160;
        pairBuffer[1] = 0;
        Unit.setOffset(1792, activeSide2);
        Unit.setOffset(2342, otherSide);
        Unit.setStance(98, 0);
        Unit.setStance(98, 1);
        Unit.setSpacing(65);
        if(activeSide2==0)
        {
            Unit.setBounds(0, 1920, 12032, -2581, 2580);
            Unit.setBounds(1, 9216, 12032, -2581, 2580);
        } else
        {
            Unit.setBounds(0, -12032, -9216, -2581, 2580);
            Unit.setBounds(1, -12032, -1920, -2581, 2580);
        }
        Unit.commitLayout();
        if(playerUnit==null)
        {
            Unit[] trackList;
            // Element 0 is dereferenced without a null check, so the list must have a non-null
            // first entry here. The highest ammo[3]+ammo[1] wins. On a tie the earlier entry
            // stays.
            leader = (trackList = findNearestList(activeSide2, 4, 193, false, true))[0];
            int maxScore = leader.ammo[3] + leader.ammo[1];
            for(int trackIdx = 1; trackIdx<trackList.length; trackIdx++)
            {
                Unit trackCar = trackList[trackIdx];
                int trackScore = trackCar.ammo[3] + trackCar.ammo[1];
                if(maxScore<trackScore)
                {
                    leader = trackCar;
                    maxScore = trackScore;
                }
            }

        } else
        {
            // The previous leader first resumes its queued nextAction before it is replaced by the
            // player's unit.
            leader.setAction(leader.nextAction, true);
            leader = playerUnit;
        }
        if(activeSide2 == GameScreen.activePlayer)
        {
            setFocus(leader);
            cursorEntity.setAction(3, true);
        } else
        {
            leader.setAction(20, true);
        }
        mode = 0;
        cooldown = 24;
        Unit[] sideList = findNearestList(activeSide2, 5, 7, false, true);
        Unit trackUnit;
        for(int trackIdx = 0; trackIdx < sideList.length; trackIdx++)
            if((trackUnit = sideList[trackIdx])!=leader)
            {
                int trackX = 0;
                // The switch is keyed on the list index and not on a placed count. The leader's
                // index is skipped, so its slot stays empty. Indices past 4 keep trackX 0 and land
                // on x = 0.
                switch(trackIdx)
                {
                case 0:
                    trackUnit.posY = -1280;
                    trackX = 10624;
                    break;

                case 1:
                    trackUnit.posY = 1280;
                    trackX = 10624;
                    break;

                case 2:
                    trackUnit.posY = 0;
                    trackX = 11264;
                    break;

                case 3:
                    trackUnit.posY = -1280;
                    trackX = 11392;
                    break;

                case 4:
                    trackUnit.posY = 1280;
                    trackX = 11392;
                    break;
                }
                if(activeSide2==0)
                    trackUnit.posX = trackX;
                else
                    trackUnit.posX = -trackX;
                trackUnit.setAction(30, true);
            }
        if((trackUnit = findNearest(otherSide, 249, false, true))!=null)
        {
            if((flags&16)!=0)
                trackUnit.posX = -13184;
            else
                trackUnit.posX = 13184;
            if((flags&64)!=0)
                trackUnit.posY = 1093;
            else
                trackUnit.posY = -1093;
            trackUnit.setAction(29, true);
        }
        if(activeSide2 == 0)
        {
            units[11].posX = 13184;
            units[11].posY = 0;
            units[11].setAction(29, true);
        } else
        {
            units[0].posX = -13184;
            units[0].posY = 0;
            units[0].setAction(29, true);
        }
        Unit specialUnit = findNearest(otherSide, 199, true, true);
        setFocus(specialUnit);
        updateUnitStates(true);
    }

    public static void repositionWingmen(Unit playerUnit)
    {
        // Clamps every unit back to the ±9216 line on the active side before the leaders are set
        // up again.
        for(int trackIdx = units.length; trackIdx-->0;)
        {
            Unit trackCar;
            if(activeSide2 == 0)
            {
                if((trackCar = units[trackIdx]).posX>9216)
                    trackCar.posX = 9216;
            } else
            {
                if((trackCar = units[trackIdx]).posX<-9216)
                    trackCar.posX = -9216;
            }
            trackCar.setAction(29, true);
        }

        if(playerUnit==null)
            leader = findNearest(activeSide2, 7, false, true);
        else
            leader = playerUnit;
        setupLeaders(leader);
    }

    private static void updateSlotFlags(int side)
    {
        int startSlot = side==0?0:11;
        for(int slotIdx = startSlot + 11; slotIdx-->startSlot;)
        {
            Unit slotUnit = units[slotIdx];
            // Side 0 uses units 0..10 and side 1 uses 11..21. XOR flips the comparison, so bit 1
            // always means "past the limit" in that side's direction.
            if((side==1)^(slotUnit.posX > stepDeltas[side]))
                slotUnit.pose |= 1;
            else
                slotUnit.pose &= ~1;
        }

    }

    private static void resetFormation()
    {
        // These defaults match the fallback values used in computeSlotLimit.
        stepDeltas[0] = 13440;
        stepDeltas[1] = -13440;
        dimensions[0] = 32;
        dimensions[1] = 0;
        for(int slotIdx = units.length; slotIdx-->0;)
            units[slotIdx].pose = 0;

        aimedCar = null;
    }

    private static void computeSlotLimit(int side)
    {
        Unit leaderCar = null;
        int edgePos = 0;
        int count = 0;
        // Scans the opposing block: units 11..21 for side 0 and 0..10 for side 1.
        int slotStart = side==0?11:0;
        for(int slotIdx = slotStart + 11; slotIdx-->slotStart;)
        {
            Unit slotCar2;
            // edgePos starts at 0, so only units past the centre count. count tallies how often
            // the running extreme improved, not how many units qualify. Two or fewer improvements
            // restore the defaults.
            if(((side==1)^(edgePos < (slotCar2 = units[slotIdx]).posX))&&!slotCar2.dead)
            {
                count++;
                edgePos = slotCar2.posX;
                leaderCar = slotCar2;
            }
        }

        if(count<=2)
        {
            if(side==0)
            {
                stepDeltas[0] = 13440;
                dimensions[0] = 32;
            } else
            {
                stepDeltas[1] = -13440;
                dimensions[1] = 0;
            }
            return;
        }
        int rearPos = 0;
        for(int slotIdx = slotStart + 11; slotIdx-->slotStart;)
        {
            Unit slotCar2;
            if((slotCar2 = units[slotIdx])!=leaderCar&&!slotCar2.dead&&((side==1)^(rearPos < slotCar2.posX)))
                rearPos = slotCar2.posX;
        }

        // The limit is never set beyond the camera in the side's direction.
        if((side==1)^(rearPos < RaceCamera.cameraX))
            rearPos = RaceCamera.cameraX;
        stepDeltas[side] = rearPos;
        // The cell index is (rearPos + 14336) / 896. For example, rearPos 0 gives 16 and rearPos
        // 13440 gives 31.
        dimensions[side] = (rearPos + 14336) / 896;
    }

    public static void markWingmen(Unit rearmostCar)
    {
        // Marking is frozen while a car is locked.
        if(aimedCar!=null)
            return;
        for(int slotIdx = units.length; slotIdx-->0;)
        {
            Unit slotCar;
            if((slotCar = units[slotIdx])!=rearmostCar&&slotCar.side==rearmostCar.side&&(slotCar.pose&1)!=0)
                slotCar.pose |= 2;
            else
                slotCar.pose &= ~2;
        }

        // Saves this side's current limit into the upper half of stepDeltas. The index requires
        // side to be 0 or 1.
        stepDeltas[rearmostCar.side + 2] = stepDeltas[rearmostCar.side];
    }

    public static void tryLock(Unit lockTarget)
    {
        // Mask 20 tests game-type bits 4 and 16. Locking never happens in those types.
        if(aimedCar!=null||(GameScreen.gameType&20)!=0)
            return;
        if((lockTarget.pose&2)!=0)
            aimedCar = lockTarget;
    }

    public static void startAttack(Unit target, int x, int y, int attackType)
    {
        // Any pending flag blocks a new attack, so only one request is active at a time.
        if(flags!=0)
            return;
        if((GameScreen.gameType&20)==0)
            aimTarget = target;
        else
            aimTarget = units[GameScreen.awaySide*11];
        aimX = x;
        aimY = y;
        // Inside the defended goal box the attack is flagged 512, and everywhere else 1024.
        if(aimY>-5161&&aimY<5161&&(aimTarget.side==0&&aimX<-9216||aimTarget.side==1&&aimX>9216))
            flags = 512;
        else
            flags = 1024;
        if((GameScreen.gameType&20)==0)
        {
            // When the stored bonus for this side is below fxTimer, the downgrade odds rise.
            boolean warning = bonusValues[12 + target.side]<fxTimer;
            if(attackType==2)
            {
                int threshold = warning?80:50;
                if(Engine.randomRange(0, 100)<threshold)
                    attackType = 1;
            }
            // This runs after the first downgrade, so a type 2 can fall all the way to 0 in one
            // call.
            if(attackType==1)
            {
                int threshold = warning?50:33;
                if(Engine.randomRange(0, 100)<threshold)
                    attackType = 0;
            }
            if(attackType==2)
                flags |= 0x1000;
            else
            if(attackType==1)
                flags |= 0x800;
        }
    }

    public static void addEntity(int track, Unit gradeCar, int trackLength)
    {
        // The next free index is the total of both side counters, so track must be 0 or 1.
        int unitIdx = counters[0] + counters[1];
        int maxUnits = entities.length;
        if(unitIdx>=maxUnits)
        {
            Unit oldEntities[] = entities;
            byte oldEntityFlags[] = entityFlags;
            entities = new Unit[maxUnits + 5];
            // + binds tighter than <<, so the size is (maxUnits + 5) * 2. Each entry holds two
            // bytes: length, then track.
            entityFlags = new byte[maxUnits + 5 << 1];
            System.arraycopy(oldEntities, 0, entities, 0, maxUnits);
            System.arraycopy(oldEntityFlags, 0, entityFlags, 0, maxUnits << 1);
        }
        entities[unitIdx] = gradeCar;
        // The byte cast keeps the low 8 bits. Bits 0..6 are shown as the number and bit 7 adds "
        // +".
        entityFlags[unitIdx << 1] = (byte)trackLength;
        entityFlags[(unitIdx << 1) + 1] = (byte)track;
        if(GameScreen.gameType == 64)
            statusText = gradeCar.label;
        else
        {
            statusText = gradeCar.label + ' ' + String.valueOf(trackLength & 0x7f) + " '";
            if((trackLength&0x80)!=0)
                statusText = statusText + " +";
        }
        if(track!=gradeCar.side)
            statusText = statusText + " (" + GameScreen.labels[166] + ')';
        counters[track]++;
        // Index 6+track keeps the running maximum. Index 3+track is raised only when that maximum
        // grew and exceeds it too.
        if(bonusValues[track + 6]<counters[track])
        {
            bonusValues[track + 6] = counters[track];
            if(bonusValues[track + 3]<counters[track])
                bonusValues[track + 3] = counters[track];
        }
        setCurrentSide(track, true);
        setFocus(gradeCar);
    }

    private static void updateAim()
    {
        // The checks run in priority order, and only the first match sets the focus. Every match
        // sets lastLane to 3.
        if(aimTarget!=null)
        {
            focusX = aimX;
            focusY = aimY;
            lastLane = 3;
        } else
        if(aimedCar!=null)
        {
            flags |= 0x100;
            focusX = aimedCar.posX;
            focusY = aimedCar.posY;
            lastLane = 3;
        } else
        if(RaceCamera.lastState!=0)
        {
            flags |= RaceCamera.lastState;
            focusX = RaceCamera.cameraX;
            focusY = RaceCamera.cameraY;
            lastLane = 3;
        }else if(GameScreen.gameType!=64&&elapsed>=minDelay+randomDelay&&(RaceCamera.cameraX>-4480||playerCar!=null&&playerCar.side==0)&&(RaceCamera.cameraX<4480||playerCar!=null&&playerCar.side==1))
        {
            flags |= 0x2000;
            focusX = RaceCamera.cameraX;
            focusY = RaceCamera.cameraY;
            lastLane = 3;
        } else
        {
            // No target yet: refresh both sides' formation limits
            computeSlotLimit(0);
            computeSlotLimit(1);
            updateSlotFlags(0);
            updateSlotFlags(1);
            Unit.resetIfExpired();
        }
        updateFocus();
    }

    public static void setState(int s)
    {
        lastLane = s;
    }

}
