import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main display.

public final class GameScreen extends Canvas implements Runnable
{
    private static byte[] scratchBytes;
    private static byte[] spareBytes;
    private static final int[][] gridTable;
    private static final int[] offsetTable;
    private static int stepCounter;
    private static int stepLimit;
    private static short[] frameTable;
    private static int[] valueTable;
    public static final int[] settings;
    private static short[][] actionTables;
    private static final int[] keyCodes;
    public static final int[] keyState;
    public static Graphics graphics;
    public static boolean activeFlag;
    private static String statusText;
    private static byte statusCode;
    private static boolean optionFlag;
    private static String auxText;
    private static Image frameImage;
    private static Image panelImage;
    private static Image activeRight;
    private static Image iconImage;
    private static InputStream resourceStream;
    public static byte[] assetData;
    private static byte saveFlags;
    private static int pendingCount;
    
    // Level selected.
    
    public static int playMode;
    private static byte gameSpeed;
    public static int matchMode;
    private static int matchLimit;
    private static int matchTime;
    private static String pendingText;
    private static boolean canContinue;
    private static int[] layoutTable;

    // Texts for the menu.
    
    public static String [] labels;
    public static AnimatedSprite fontRenderer;
    public static AnimatedSprite backgroundLayer;
    private static AnimatedSprite auxDeck;
    public static final byte[] decodeTableA;
    public static final byte[] backgroundData;
    private static byte[] decodeTableC;
    private static int savedTick;
    private static int entryIndex;
    private static int auxIndex;
    private static int[] cellInfo;
    private static int auxLimit;
    private static short[] activeFrames;
    private static String[] menuItems;
    private static int cursorIndex;
    
    // Stack of states, 7 bits per state.
    
    private static long animStartTime;
    private static int previousState;
    public static int defaultState;
    private static int nextState;
    private static int actionCount;
    private static String headerText;
    public static short gameType;
    public static short deviceMode;
    private static int pageIndex;
    private static String[] names;
    public static int activePlayer;
    public static int awaySide;
    private static int[] slotIds;
    private static int[] actionResult;
    public static int[][] slotData;
    private static int[] colTable;
    private static int highlightColor;
    private static int currentSlot;
    public static byte[] statusBytes;
    private static int inputMode;
    private static int centerY;
    private static int animCounter;
    private static int timer;
    private static int extraOffset;
    public static int nextState2;
    public static int awayShots;
    public static Unit[] slots;
    private static short aimCode;
    private static short kickCode;
    
    // Alphabet.
    
    private static char[] charBuffer;
    private static byte[] levelBytes;
    private static byte[] nameBuffer;
    public static int frameTick;  
    private static int blinkTicks;
    private static long gameClock;  
    private static int dirtyCount;
    
    private static final void initSlotEdit()
    {
        cursorIndex = 0;
        highlightColor = 0x0088BBCC;
        // Only the first entry copies the slot. Returning from a sub-state keeps the edits in
        // progress.
        if (nameBuffer == null)
        {
            actionCount = 0;
            kickCode = 0;
            headerText = slots[currentSlot].label;
            nameBuffer = new byte [6];
            System.arraycopy (slots[currentSlot].ammo, 0, nameBuffer, 0, 6);
            for (int i = 0; i < 6; i++)
            {
                byte value = nameBuffer [i];
                // Settings hold a pair for each stat: 24 + 2i is the current value, and the next
                // index is the upper bound the control allows. The bound is value + aimCode + 1
                // and never exceeds 16. For example, value 3 and aimCode 5 give 9, while value 10
                // and aimCode 6 give 16.
                settings [24 + (i << 1)] = value;
                // kickCode is the total of the six starting values. It is the pool that
                // redistribution can never exceed.
                kickCode += value;
                
                if (value + aimCode < 15)
                {
                    settings [24 + (i << 1) + 1] = value + aimCode + 1;
                }
                else
                {
                    settings [24 + (i << 1) + 1] = 16;
                }
            }
        }
        
        activeFrames = actionTables [53];
        setRowValue (107);
        awayShots = -1;
        nextState2 = 3;
    }
    
    private static final void updateSlotEdit()
    {
        handleInput();
        if (activeFrames[cursorIndex] == 103 && inputMode == 0)
        {
            /* Clear all. */
            actionCount = kickCode;
            for (int i = 0; i < 6; i++)
            {
                settings[24 + (i << 1)] = 0;
                nameBuffer[i] = 0;
                if (aimCode + actionCount < 15)
                {
                    settings[24 + (i << 1) + 1] = aimCode + actionCount + 1;
                }
                else
                {
                    settings[24 + (i << 1) + 1] = 16;
                }
            }
            inputMode = -1;
        }
        else
        {
            if (inputMode == 0 && activeFrames[cursorIndex] == 104)
            {
                /* Save the value. */
                aimCode += actionCount;
                actionCount = 0;
                System.arraycopy(nameBuffer, 0, slots[currentSlot].ammo, 0, 6);
                slots[currentSlot].label = headerText;
            }
            
            stepInstruction(true);
            if (activeFrames[cursorIndex] >= 96 && activeFrames[cursorIndex] <= 101 && (keyState[4] & 0x280c) != 0)
            {
                /* Update the character. */
                nameBuffer[cursorIndex] = (byte) settings[24 + (cursorIndex << 1)];
                
                /* Count number of points remaining. */
                int total = 0;
                for (int i = 0; i < 6; i++)
                {
                    total += nameBuffer[i];
                }
                // This is the number of points freed so far. For example, kickCode 20 and a
                // current total of 18 leave 2, and every bound rises by 2.
                actionCount = kickCode - total;
                
                /* Update the buttons. */
                for (int i = 0; i < 6; i++)
                {
                    int value;
                    if ((value = settings[24 + (i << 1)]) + aimCode + actionCount < 15)
                    {
                        settings[24 + (i << 1) + 1] = value + aimCode + actionCount + 1;
                    }
                    else
                    {
                        settings[24 + (i << 1) + 1] = 16;
                    }
                }
            }
        }
        
        if (dirtyCount != 0)
        {
            drawBackground(0, 0x00667788);
            drawTitle(117, animCounter - 6);
            drawHeaderBar(16, 18, 42, false);
            drawText(headerText, 20, 25, 6);
            drawText(new StringBuffer ().append (String.valueOf (aimCode + actionCount)).append (' ').append (labels[27]).toString(), 280, 25, 10);
            drawStatGraph(slots[currentSlot].ammo, nameBuffer, 1, activeFrames[cursorIndex] == 101);
        }
        
        drawItemList(null);
        drawMessages();
    }
    
    private static final void encodeName()
    {
        cursorIndex = 0;
        awayShots = 301;
        nextState2 = 3;
        int length;
        char[] oldName = new char [length = headerText.length()];
        
        headerText.getChars(0,length,oldName,0);
        
        levelBytes = new byte [12];
        
        for (int i = 0; i < 12 && i < length; i++)
        {
            // Every character of the name must occur in charBuffer. The search has no bound and
            // would run past the array otherwise. Names longer than 12 characters are cut, and
            // unused cells keep index 0.
            int k = 0;
            while (charBuffer[k++] != oldName[i]);
            levelBytes[i] = (byte)(k - 1);
        }
    }

    private static final void updateNameInput()
    {
        handleInput();
        if (inputMode == -1)
        {
            if ((keyState[4] & 0x2008) != 0)
            {
                // The cursor wraps both ways across the 12 cells, so moving left from 0 goes to
                // 11.
                cursorIndex = (cursorIndex + 1) % 12;
            }
            else
            {
                if ((keyState[4] & 0x804) != 0)
                {
                    if (cursorIndex == 0)
                    {
                        cursorIndex = 12;
                    }
                    cursorIndex--;
                }
                else
                {
                    if ((keyState[4] & 0x8203) != 0)
                    {
                        int value = levelBytes[cursorIndex];
                        if ((keyState[4] & 0x8002) != 0)
                        {
                            // Character indices wrap within 0..55, so charBuffer must hold at
                            // least 56 entries.
                            value = (value + 1) % 56;
                        }
                        else
                        {
                            if (value == 0)
                            {
                                value = 56;
                            }
                            value--;
                        }
                        levelBytes[cursorIndex] = (byte)value;
                    }
                }
            }
            
            // A dirtyCount other than 0 or 1 means a full redraw with the background. A value of 1
            // repaints only the entry field.
            if ((dirtyCount & ~1) != 0)
            {
                drawBackground(0, 0x00667788);
                drawTitle(116, animCounter);
            }
            
            if (dirtyCount != 0)
            {
                graphics.setColor(0x00777777);
                graphics.fillRect(0, 88, 320, 65);
                drawRowFrame(88, 153, (byte)3);
                graphics.setColor(0x00999999);
                setFontAndCharMap(backgroundLayer, backgroundData);
                // Twelve cells 13 px apart starting at x = 83. The last one starts at 226 and ends
                // at 237.
                for (int i = 0, x = 83; i < 12; i++, x+=13)
                {
                    drawText(String.valueOf(charBuffer[levelBytes[i]]), x+5, 125, 33);
                    graphics.fillRect(x, 127, 11, 2);
                    if (cursorIndex == i)
                    {
                        graphics.drawRegion(activeRight, 0, 0, 11, 8, 1, x, 102, 20);
                        graphics.drawImage(activeRight, x, 131, 20);
                    }
                }
                setFontAndCharMap(fontRenderer, decodeTableA);
            }
        }
        else
        {
            setState(-1);
            
            if (inputMode == 0)
            {
                /* Update the name. */
                String name = "";
                for (int i = 0; i < 12; i++)
                {
                    name = new StringBuffer().append(name).append(charBuffer[levelBytes[i]]).toString();
                }
                // Padding at either end is trimmed. A result with no characters left keeps the
                // previous name.
                name = name.trim();
                if (name.length() > 0)
                {
                    headerText = name;
                }
            }
            return;
        }
        
        drawMessages();
    }

    private static final void initSaveSlots()
    {
        // Pages hold eight entries. The page is chosen so the last used entry is visible.
        pageIndex = entryIndex / 8;
        
        activeFrames = actionTables [54];
        setRowValue (60);
        
        if (names == null)
        {
            openResource("/o");
            readBufferA(0, 23252);
            closeStream();

            names = new String[32];
            
            for (int i = 32; i-- > 0;)
            {
                int offset = cellInfo[i];
                try
                {
                    offset += 149;
                    // Each name is stored at cellInfo[i] + 149 as a big-endian 2-byte length
                    // followed by the text, which is the layout readUTF expects. The stream length
                    // is that length plus 2. A name that fails to read stays null.
                    names[i] = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream (assetData, offset, 2 + (assetData[offset] << 8 & 0xFF00 | assetData[offset + 1] & 0x00FF))));
                }
                catch (Throwable e)
                {
                }
            }
        }
        
        releaseBuffers();
        
        menuItems = new String [8];
        setupRows (8, 106);
        nextState2 = 3;
    }
    
    private static final void updateSaveSlots()
    {
        handleInput();
        
        if (moveSelection(4) == true)
        {
            setupRows (8, 106);
        }
        else
        {
            stepInstruction(true);
            
            if (inputMode == 0)
            {
                settings[2] = pageIndex;
                awaySide = 1 - activePlayer;
                // Slots are listed eight per page. For example, page 2 with cursor 3 is slot 19.
                // The chosen entry goes to the side opposite activePlayer.
                int slot = (pageIndex << 3) + cursorIndex;
                slotIds[awaySide] = slot;
                
                openResource("/o");
                readBufferA(0, 23252);
                closeStream();
                
                readSlotEntry(awaySide, cellInfo [slot]);
                
                releaseBuffers();
                buildSlotImage(awaySide);
            }
        }
        
        if (dirtyCount != 0)
        {
            drawBackground(0, 0x00667788);
            drawTitle(115, centerY);
            drawButton(1, 0, 42, 264 + 33, 0, false);
            drawText(labels[105 + pageIndex], 160, 50, 3);
            drawCursorMarker(cursorIndex, 99, 210, 46);
        }
        
        drawItemList(menuItems);
        drawMessages();
    }
    
    private static final void initLevelMenu2()
    {
        if (animStartTime == 0)
        {
            initStateStack();
        }
        
        GameState.teamUnits = null;
        GameState.entityFlags = null;
        GameState.statusHolder = null;
        GameState.cursorHolder = null;
        pendingText = null;
        loadGameImage();
        
        // gameSpeed is the highest unlocked level, so the menu opens on it and on its page of
        // five.
        pageIndex = entryIndex = gameSpeed;
        pageIndex /= 5;
        
        activeFrames = actionTables[58];
        setRowValue(60);
        
        // Names are built only once. The same array may already hold slot names if the slot screen
        // filled it first.
        if (names == null)
        {
            names = new String[20];
            
            for (int i = 20; i-- > 0;)
            {
                names[i] = labels[278] + " " +  (i+1);
            }
        }
        
        menuItems = new String [20];
        setupRows (5, 111);
        nextState2 = 3;
    }
    
    private static final void updateLevelMenu()
    {
        handleInput();
        if (moveSelection(4) == true)
        {
            setupRows (5, 111);
        }
        else
        {
            stepInstruction(true);
            
            if (inputMode == 0)
            {
                int level;
                // Levels are listed five per page. For example, page 2 with cursor 3 is level 13.
                playMode = level = cursorIndex + pageIndex * 5;
                
                openResource("/m");
                byte[] sidePanel = readResourceBytes(2705, 198);
                releaseBuffers();

                int pos = 0;
                while (0 != level)
                {
                    // Each level record is two 2-byte slot ids, then matchMode, matchLimit and
                    // matchTime (7 bytes), a count byte, and count 2-byte entity entries. Adding 7
                    // lands on the count byte. For example, a count of 3 makes the record 7 + 1 +
                    // 6 = 14 bytes.
                    pos += 7;
                    pos += sidePanel[pos] << 1;
                    pos++;
                    level--;
                }

                openResource("/o");
                readBufferA(0, 23252);
                closeStream();

                // The slot offsets are stored big-endian, and masking with 0xFF keeps the signed
                // bytes from sign-extending.
                readSlotEntry(0, (sidePanel[pos++] & 0xFF) << 8 | sidePanel[pos++] & 0xFF);
                slotIds[0] = slotData[0][1];
                buildSlotImage(0);
                readSlotEntry(1, (sidePanel[pos++] & 0xFF) << 8 | sidePanel[pos++] & 0xFF);
                slotIds[1] = slotData[1][1];
                buildSlotImage(1);
                
                initGame();
                colTable[0] = 0;
                colTable[1] = 1;
                GameState.teamUnits = new Unit[5];
                GameState.entityFlags = new byte [10];
                GameState.counters[0] = 0;
                GameState.counters[1] = 0;
                GameState.counters[2] = 0;
                GameState.counters[3] = 0;
                GameState.counters[4] = 5;
                GameState.counters[5] = 5;
                
                matchMode = sidePanel[pos++];
                matchLimit = sidePanel[pos++];
                matchTime = sidePanel[pos++];
                
                for (int count = sidePanel[pos++]; 0 != count; count--)
                {
                    byte id = sidePanel[pos++];
                    Unit ammoGroup;
                    (ammoGroup = slots[id]).side = id / 16;
                    GameState.addEntity(ammoGroup.side, ammoGroup, sidePanel[pos++]);
                }
                
                releaseBuffers();
                
                setFontAndCharMap(fontRenderer, decodeTableA);
                
                pendingText = "";
                
                StringBuffer buffer = new StringBuffer();
                
                /* Mode. */
                if (0 != matchMode)
                {
                    buffer.append(labels[278 + matchMode].replace('|', ' '));
                    buffer.append(' ');
                    
                    if (GameState.counters[0] < GameState.counters[1])
                    {
                        buffer.append(labels[292].replace('|', ' '));
                    }
                    else
                    {
                        buffer.append(labels[293].replace('|', ' '));
                    }
                    
                    // A "||" separates the mode paragraph from the time and limit paragraph.
                    pendingText = new StringBuffer().append(pendingText).append(wrapText(buffer, 302)).append("||").toString();
                    buffer.delete(0, buffer.length());
                }
                 
                /* Time. */
                buffer.append(labels[287 + matchTime].replace('|', ' '));
                buffer.append(' ');
                
                /* Limit. */
                buffer.append(labels[284 + (matchLimit >> 1)].replace('|', ' '));
                 
                pendingText = new StringBuffer().append(pendingText).append(wrapText(buffer, 302)).toString();
            }
        }
        
        if (dirtyCount != 0)
        {
            drawBackground(0, 0x00667788);
            drawTitle(278, centerY);
            drawButton(1, 0, 42, 264 + 33, 0, false);
            drawText(labels[105 + pageIndex], 160, 50, 3);
            drawCursorMarker(cursorIndex, 99, 210, 46);
        }
        
        drawItemList(menuItems);
        drawMessages();
    }
    
    private static final void initSummary()
    {
        if (inputMode == -1)
        {
            animStartTime = 0;
            drawTitleBannerHolder(true);
            nextState2 = -1;
            
            if (canContinue)
            {
                headerText = labels[283];
                /* Increase the limit. */
                if (gameSpeed < 19 && playMode == gameSpeed)
                {
                    gameSpeed++;
                    saveSettings();
                }
                AudioMidlet.playJingle(12);
            }
            else
            {
                headerText = labels[282];
                AudioMidlet.playJingle(13);
            }
        }
        else
        {
            nextState2 = 3;
        }
        
        setFontAndCharMap(backgroundLayer, backgroundData);
        int labelWidth = measureText(labels[278]);
        setFontAndCharMap(fontRenderer, decodeTableA);
        
        // actionCount is reused as the x position of the level badge. The label, a 6 px gap and
        // the 22 px box are centred on x = 160. For example, a label width of 60 gives 160 - 44 +
        // 63 = 179. The label ends at 176 and the box spans 182..204.
        actionCount = 160 - ((labelWidth + 6 + 22) >> 1) + labelWidth + 3;
        
        layoutTable = new int [7];
        
        layoutTable[0] = -1;
        layoutTable[1] = 9;
        layoutTable[4] = getTextWidth(pendingText);
        layoutTable[5] =  66 + 84;
        layoutTable[6] = 66;
        // Text narrower than 66 px goes at y 183. Wider text moves up to y 150.
        if (layoutTable[4] < layoutTable[6])
        {
            layoutTable[2] = 183;
            layoutTable[3] = 6;
        }
        else
        {
            layoutTable[2] = 150;
            layoutTable[3] = 20;
        }
        
        timer = 40;
        awayShots = 301;
    }
    
    private static final void updateSummary()
    {
        handleInput();
        
        if (inputMode == 1)
        {
            setState(-1);
            return;
        }
        else
        {
            if (inputMode == 0)
            {
                // With an empty stack, 84 is pushed and 57 is entered, so that leaving 57 goes on
                // to 84.
                if (animStartTime == 0)
                {
                    pushState(84);
                    nextState = 57;
                }
                else
                {
                    setState(7);
                }
                return;
            }
            else
            {
                scrollMenuEntry(0);
            }
        }
        
        if ((dirtyCount & ~1) != 0)
        {
            drawBackground(0, 0x00667788);
            
            graphics.setColor(0x00EEEEEE);
            graphics.fillRect(actionCount + 3, centerY - 8, 22, 16);
            graphics.setColor(0x00777777);
            graphics.fillRect(actionCount + 4, centerY - 7, 20, 14);
            graphics.setColor(0x00CCCCCC);
            graphics.fillRect(actionCount + 5, centerY - 6, 18, 6);
            graphics.setColor(0x00AAAAAA);
            graphics.fillRect(actionCount + 5, centerY, 18, 6);
            setFontAndCharMap(backgroundLayer, backgroundData);
            drawText(labels[278], actionCount - 3, centerY, 10);
            drawText(String.valueOf(playMode + 1), actionCount + 14, centerY, 3);
            setFontAndCharMap(fontRenderer, decodeTableA);
            
            drawTeamScreen();
            drawScoreBox();
            
            if (0 == animStartTime)
            {
                setFontAndCharMap(auxDeck, decodeTableC);
                drawText(headerText, 160, 99 + 2, 3);
                setFontAndCharMap(fontRenderer, decodeTableA);
            }
            else
            {
                graphics.setColor(0x00777777);
                graphics.fillRect(0, 72, 320, 53);
                drawRowFrame(72, 125, (byte)0);
                drawSkillIcons(0, 44, 98, 0, false);
                drawSkillIcons(1, 276, 98, 0, true);
            }
            
            drawButton(1, 320, 130, 264 + 33, 6, true);
            drawText(labels[103], 160, 137, 3);
            
            drawPanelBox(2, 149, 316, 68);
            graphics.setColor(0x00222222);
            graphics.fillRect(2, 149, 316, 68);
        }
        
        drawWrappedText(pendingText, '|', layoutTable[1], layoutTable[2], layoutTable[3], 0);
        drawMessages();
    }
    
    private static final void initHudState()
    {
        // The tick is recorded only when entering mode 64 from state 63.
        if (gameType == 64 && previousState == 63)
        {
            savedTick = frameTick;
        }
        
        extraOffset = 0;
        
        if (gameType == 16)
        {
            if (deviceMode == -1)
            {
                activeFrames = actionTables[20];
            }
            else
            {
                activeFrames = actionTables[19];
            }
        }
        else if ((gameType & 0x84) != 0)
        {
            activeFrames = actionTables [18];
        }
        else
        {
            if (gameType == 32)
            {
                activeFrames = actionTables [21];
                setRowSelected(87, GameState.slotCount > 2);
            }
            else if (gameType == 64)
            {
                activeFrames = actionTables [22];
            }
            else
            {
                activeFrames = actionTables [17];
                setRowSelected(87, GameState.activeSide2 != activePlayer || GameState.leader == null || (GameState.leader.state != 8 && GameState.leader.action != 8 && GameState.leader.state != 3 && GameState.leader.action != 3 && GameState.leader.state != 7 && GameState.leader.action != 7) || Unit.aiState2[3 + activePlayer] > 0);
            }
            
            if (GameState.historyCount > 0 && GameState.frameHistory != null)
            {
                setRowSelected(64,false);
            }
            else
            {
                setRowSelected(64,true);
            }
        }
        
        if ((gameType & 0xe0) != 0)
        {
            setRowKey(63, 44);
        }
        else if (gameType == 4)
        {
            setRowKey(63, 260 + 52 + 22);
        }
        else if (gameType == 16)
        {
            setRowKey(63, 260 + 52 + 23);
        }
        else
        {
            setRowKey(63, 260 + 52 + 21);
        }
        
        setRowValue(-1);
        nextState2 = 3;
        blinkTicks = 16;
        timer = 0;
    }
    
    private static final void updateHud()
    {
        if (gameType == 32)
        {
            // In mode 32, input is read only after the countdown reaches 0.
            if (timer > 0)
            {
                timer--;
            }
            else
            {
                nextState2 = 3;
            }
        }
        
        if (timer ==0)
        {
            handleInput();
            
            if (inputMode == 0 && activeFrames[cursorIndex] == 91)
            {
                // The confirmation message stays up for 24 frames. Input is ignored until then.
                timer = 24;
                inputMode = -1;
                nextState2 = -1;
                awayShots = -1;
                
                // The record is nine bytes. totalPoints and the slot value keep only their low 16
                // bits, high byte first. The other fields keep only their low byte.
                // GameState.leader must be non-null here.
                byte [] progressTable = new byte [9];
                progressTable[0] = (byte)GameState.killCount;
                progressTable[1] = (byte)GameState.divisor;
                progressTable[2] = (byte)(GameState.totalPoints>>8);
                progressTable[3] = (byte)GameState.totalPoints;
                progressTable[4] = (byte)actionResult[activePlayer];
                progressTable[5] = (byte)(slotData[activePlayer][0]>>8);
                progressTable[6] = (byte)(slotData[activePlayer][0]);
                progressTable[7] = (byte)GameState.leader.index;
                progressTable[8] = (byte)settings[2];
                saveRecord("fkcp", progressTable,   progressTable.length);
                // This bit is set before saveSettings, so it is stored with the settings.
                saveFlags |= 0x10;
                saveSettings();
            }
            else
            {
                stepInstruction(true);
            }
        }
        
        if ((dirtyCount & ~1) != 0)
        {
            GameState.renderFrame();
            drawOptionScreen(309);
        }
        
        drawItemList(null);
        
        if (timer > 0)
        {
            graphics.setColor(0x00777777);
            graphics.fillRect(0, 105, 320, 30);
            drawRowFrame(105, 135, (byte)0);
            drawWrappedText(labels[98], '|', 160, 120, 3, -1);
        }
        
        drawMessages();
    }
    
    private static final void checkTransition()
    {
        animStartTime = 0;
        blinkTicks = 16;
        
        GameState.paused = false;
        // The game counts as finished when settings[10] is 0.
        GameState.finished = settings[10] == 0;
        
        if ((gameType & 0x94) == 0)
        {
            if (GameState.currentMode == 0 || GameState.currentMode == 16)
            {
                AudioMidlet.playTrack(9, true);
            }
            else
            {
                if (GameState.lastLane == 3 && 0 != (GameState.flags & 0x0c))
                {
                    AudioMidlet.playTrack(9, false);
                }
            }
        }
    }
    
    private static final void processInputFlags()
    {
        if (GameState.forceFlag)
        {
            setState(64);
        }
        else
        {
            if (GameState.paused)
            {
                setState(62);
            }
            
        }
        
        GameState.updateTurn();
        GameState.renderFrame();
    }
    
    private static final void processPending()
    {
        if (GameState.forceFlag)
        {
            GameState.renderFrame();
        }
        else
        {
            setState(-1);
        }
    }
    
    private static final void initDisclaimer()
    {
        // The font has to be loaded first, because measureText below depends on it to wrap the
        // disclaimer.
        openResource("/0");
        readInto(decodeTableA, 1010, 127);
        fontRenderer = new AnimatedSprite(1,GameState.readBytes(1137, 508),null);
        fontRenderer.images[0] = GameState.loadImage(1645, 1330);
        fontRenderer.pixelData[0] = GameState.readBytes(2975, 444);
        fontRenderer.updateOffset(0);
        setFontAndCharMap(fontRenderer, decodeTableA);
        releaseBuffers();
        
        headerText = null;
        openResource("/disclaimer");
        
        if (resourceStream != null)
        {
            try
            {
                byte [] bytes = new byte [resourceStream.available()];
                resourceStream.read(bytes);
                // The bytes are decoded with the platform's default charset.
                headerText = new String(bytes);
            }
            catch (IOException e)
            {
            }
        }
        releaseBuffers();
        // With no disclaimer resource, the screen is skipped and state 3 starts straight away.
        if (headerText == null)
        {
            setState(3);
            return;
        }
        
        // Drop carriage returns, turn line feeds into '|' and wrap lines wider than 300 pixels.
        int wordEnd = 0;
        int lineStart = 0;
        int length = headerText.length();
        for (int k = 0; k < length; k++)
        {
            if (headerText.indexOf(13 , k) == k)
            {
                headerText = new StringBuffer().append(headerText.substring(0, k)).append(headerText.substring(k + 1, length)).toString();
                length = headerText.length();
            }

            if (headerText.indexOf(10 , k) == k)
            {
                headerText = new StringBuffer().append(headerText.substring(0, k)).append('|').append(headerText.substring(k + 1, length)).toString();
                length = headerText.length();
                lineStart = k;
            }
            else
            {
                // At each space or '|', the text from the current line start to the next space is
                // measured. If it is wider than 300 px, the space at wordEnd becomes a '|' line
                // break.
                if (headerText.charAt(k) == ' ' || headerText.charAt(k) == '|')
                {
                    int nextSpace = headerText.indexOf(' ', wordEnd + 1);
                    String line = headerText.substring(lineStart, nextSpace);
                    if (measureText(line) > 300)
                    {
                        lineStart = wordEnd;
                        headerText = new StringBuffer().append(headerText.substring(0, lineStart)).append('|').append(headerText.substring(lineStart + 1, length)).toString();
                    }
                    wordEnd = nextSpace;
                    k = nextSpace;
                }
            }
        }
        
        // The disclaimer stays up for 48 frames before state 3.
        timer = 48;
    }
    
    private static final void updateDisclaimer()
    {
        if (headerText == null)
        {
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0,0,320, 240);
        }
        else
        {
            if (dirtyCount != 0)
            {
                graphics.setColor(0);
                graphics.fillRect(0,0,320, 240);
                drawWrappedText(headerText, '|', 160, 120, 3, -1);
            }
            if (--timer < 0)
            {
                setState(3);
            }
        }
    }
    
    private static final void updateEndScreen()
    {
        handleInput();
        
        if (inputMode == 0)
        {
            setState(27);
            // This discards the entry that setState just pushed, so state 27 replaces the current
            // state and leaves no return point.
            popState();
        }
        else
        {
            if (inputMode == 1)
            {
                setState(-1);
            }
        }
        
        if (dirtyCount != 0)
        {
            drawBackground(0, 0x00667788);
            drawTitle(140, centerY);
            // The label moves up by half of extraOffset.
            drawCenteredLabel (labels[102], 120-(extraOffset>>1));
        }
        drawMessages();
    }
    
    /**
     * This function switches to the next state.
     */
    public static final void setState(int nextStateID)
    {
        if (nextStateID == -1)
        {
            nextState = popState();
        }
        else
        {
            nextState = nextStateID;
            // What gets pushed is defaultState, not the new state, so a later setState(-1) comes
            // back to defaultState.
            pushState(defaultState);
        }
    }
    
    /**
     * Push state to the states stack.
     * @param nxState next state.
     */
    private static final void pushState(int nxState)
    {
        // The stack lives in one long, seven bits per entry. It holds at most nine states (63
        // bits), and a tenth push shifts the oldest entry out of the top. Values must stay within
        // 0..127, or the extra bits merge into the entry below.
        animStartTime = (animStartTime << 7) | nxState;
    }
    
    /**
     * Pop state from the states stack.
     * @return the popped state.
     */
    private static final int popState()
    {
        // The low seven bits are the newest entry. The unsigned shift fills with zeros, so popping
        // an empty stack returns 0. A value of 0 in animStartTime is how other methods recognise
        // an empty stack.
        int nextState = (int)(animStartTime & 127);
        animStartTime >>>= 7;
        return nextState;
    }
    
    /**
     * This creates a basic state stack.
     */
    private static final void initStateStack()
    {
        animStartTime = 0;
        
        // State 5 sits at the bottom. When the gameType mask matches, 6 is pushed above it, so
        // pops return 6 first, then 5.
        pushState(5);
        
        if ((gameType & 0x17eb) != 0)
        {
            pushState(6);
        }
        
        resetSession();
    }
    
    public final void run()
    {
        repaint();
        
        // The frame period is 1000 / blinkTicks ms, measured from the end of the previous sleep.
        // For example, 16 gives 62 ms. blinkTicks must be nonzero, because the division happens
        // outside the try.
        long due = gameClock + 1000 / blinkTicks;
        
        try
        {
            long wait = due - System.currentTimeMillis();
            
            // The sleep is at least 2 ms even when the frame is late, so other threads still get
            // time.
            if (wait < 2)
            {
                wait = 2;
            }
            
            Thread.sleep(wait);
        }
        catch (Exception e)
        {
        }
        
        gameClock = System.currentTimeMillis();
    }
    
}
