/*
 * Runs a small-screen game on a full-screen canvas. run() shows splash states, reads images from
 * resource /i, data tables from /vo and strings from /l plus the language number, builds the menu
 * screens, then enters runLoop. Each frame, runLoop drains queued key events, ticks the current
 * screen or the game session, repaints synchronously and sleeps to fill a frame budget. The UI
 * thread adds key events through keyPressed and keyReleased under the canvas lock, and runLoop
 * swaps that queue for a spare. Menu choices return through onCommand, which dispatches first on
 * the screen id and then on the item's command. Settings, slot progress and session state go to
 * three record stores, and the state field decides what paint draws.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The static instance field is set by run(), and the static helpers repaintNow and updateSpinner
 * use it, so neither may be called before run() has started.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public GameCanvas(Main owner) {
        // Holds up to 30 press or release events between two frames; queueKey drops any beyond
        // that.
        this.keyQueue = new int[30][2];
        this.screens = new Vector(30);
        // State -1 makes paint clear the screen to white until the splash sequence advances it.
        this.state = -1;
        this.pendingRestore = false;
        this.cheatInput = new StringBuffer(10);
        this.midlet = owner;
        // Publishes the midlet statically so other classes can reach it.
        Main.instance = owner;
        suspendPaint = false;
        frameCount = 0;
        this.setFullScreenMode(true);
    }

    private static void sleepMillis(int millis) {
        // An interrupt is swallowed, so the sleep may end early without any sign.
        try {
            Thread.sleep(millis);
        } catch (Exception ignored) {
        }

    }

    public final void run() {
        // Full-screen mode is requested again on the worker thread, and instance is published
        // before the first repaintNow, which dereferences it.
        this.setFullScreenMode(true);
        instance = this;
        showSpinner = false;
        keyQueueSize = 0;
        // Strings must be loaded before any screen is built, because every menu label and wrapped
        // text below indexes strings.
        this.loadStrings();
        FontRenderer.init();
        // The /i stream holds image entries back to back, and each readImage or skipImages call
        // consumes exactly one entry. An image's index in images therefore depends only on the
        // order of the calls below.
        DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/i"));
        this.state = -1;
        images[0] = readImage(in, 0, false);

        int index;
        // Steps state through 0 to 4. At state 0, paint centres images[0], the next entry is read
        // into images[0] and the loop waits 2 s. States 1 to 3 neither read nor wait, and paint
        // draws nothing for them. State 4 paints black and skips the wait because index is 4.
        for (index = 0; index < 5; ++index) {
            ++this.state;
            repaintNow();
            // The millisecond time is cast to int, so the 2000 ms comparison works on the
            // truncated value.
            int start = (int) System.currentTimeMillis();
            if (this.state != 1 && this.state != 2 && this.state != 3) {
                if (this.state < 3) {
                    images[0] = readImage(in, 0, false);
                }

                if (index != 4) {
                    while ((int) System.currentTimeMillis() < start + 2000) {
                        sleepMillis(100);
                    }
                }
            }
        }

        // Two entries are skipped so that the next three reads land in slots 3 to 5, the spinner
        // frames that paint draws as images[3 + spinnerFrame].
        skipImages(in, 2);
        images[3] = readImage(in, 0, false);
        images[4] = readImage(in, 0, false);
        images[5] = readImage(in, 0, false);
        // Only the sign of the argument matters to updateSpinner; a value of 0 or more turns the
        // spinner on.
        updateSpinner(0);
        long loadStart = System.currentTimeMillis();

        // Reads entries 6 to 162 in stream order, animating the spinner between reads. The
        // index*376 values are never negative, so they only keep the spinner visible.
        for (index = 6; index < 163; ++index) {
            if (images[index] == null) {
                images[index] = readImage(in, 0, false);
                updateSpinner(index * 376);
            }
        }

        try {
            in.close();
        } catch (Exception ignored) {
        }

        updateSpinner(index * 376);
        in = new DataInputStream(this.getClass().getResourceAsStream("/vo"));
        // One stream feeds DataTables.load and then Entities.load, so the two loads must stay in
        // this order to match the resource layout.
        updateSpinner(1);
        DataTables.load(in);
        Entities.load(in);
        Board.init();

        try {
            in.close();
        } catch (Exception ignored) {
        }

        updateSpinner(1);
        GameSession.init();
        updateSpinner(1);
        Maps.init();
        updateSpinner(1);
        // These defaults are set before loadRecord(1), which replaces selectedSlot and
        // sessionStarted when a stored record exists.
        this.pausedInGame = false;
        allCleared = false;
        this.selectedSlot = 0;
        this.newGame = false;
        slotLevel = 0;
        sessionStarted = false;
        this.canProceed = false;
        // Record 0 is the settings record. On first launch it is written with current defaults,
        // the slot table is built from the built-in list, and record 1 is written. Later launches
        // load both records instead.
        if (!recordExists(0)) {
            this.saveRecord(0);
            updateSpinner(1);
            initSlots(true);
            updateSpinner(1);
            this.saveRecord(1);
        } else {
            this.loadRecord(0);
            updateSpinner(1);
            this.loadRecord(1);
        }

        updateSpinner(1);
        Progress.init();
        updateSpinner(1);
        Sound.init();
        updateSpinner(1);
        // Images 12, 13 and 14 serve throughout as the accept, cancel and back soft-key icons.
        softKeyLeft = new MenuItem((byte) 3, images[12]);
        this.backItem = new MenuItem((byte) 3, images[14]);
        this.backIcon = new MenuItem((byte) 3, images[14]);
        // Title menu, id 2. Its Continue item (command 2) is added only when hasAnySlot allows it,
        // and findScreen(2) later re-syncs it through updateContinueItem.
        Screen titleMenu = new Screen(0, 0, 128, 160, -1);
        if (hasAnySlot()) {
            titleMenu.add(new MenuItem((byte) 0, 2));
        }

        titleMenu.add(new MenuItem((byte) 0, 1));
        // The link item appears only when the WAP-LINK application property exists; onCommand
        // passes that property to platformRequest.
        if (this.midlet.getAppProperty("WAP-LINK") != null) {
            titleMenu.add(new MenuItem((byte) 0, 23));
        }

        titleMenu.add(new MenuItem((byte) 0, 22));
        titleMenu.add(new MenuItem((byte) 0, 3));
        titleMenu.add(new MenuItem((byte) 0, 4));
        titleMenu.add(new MenuItem((byte) 0, 5));
        MenuItem titleExit = new MenuItem((byte) 0, 6);
        // Exit confirmation. Accept returns to the title menu, but its command 1 makes onCommand
        // set exitRequested, which ends runLoop.
        titleExit.target = this.buildConfirmScreen(0, 0, 128, 160, -1, 38, titleMenu, titleMenu);
        titleExit.target.leftSoftKey.command = 1;
        titleMenu.add(titleExit);
        titleMenu.leftSoftKey = softKeyLeft;
        // The title's right soft key points at the same exit confirmation, so pressing back on the
        // title menu asks to quit.
        titleMenu.rightSoftKey = this.backIcon;
        titleMenu.rightSoftKey.target = titleExit.target;
        titleMenu.rightSoftKey.target.leftSoftKey.command = 1;
        titleMenu.id = 2;
        titleMenu.listener = this;
        this.addScreen(titleMenu);
        titleMenu.layout();
        // In-game menu, id 5. Item 11 and the back soft key both resume play through onCommand
        // case 5.
        Screen gameMenu = new Screen(0, 0, 128, 160, -1);
        gameMenu.add(new MenuItem((byte) 0, 11));
        MenuItem restartItem = new MenuItem((byte) 0, 34);
        // Restart confirmation; command 5 resets progress and restarts the current level in the
        // second switch of onCommand.
        restartItem.target = this.buildConfirmScreen(0, 0, 128, 160, -1, 37, gameMenu, gameMenu);
        restartItem.target.leftSoftKey.command = 5;
        gameMenu.add(restartItem);
        MenuItem continueItem = new MenuItem((byte) 0, 35);
        // Command 8 is how openGameMenu finds this item to enable or disable it.
        continueItem.command = 8;
        gameMenu.add(continueItem);
        gameMenu.add(new MenuItem((byte) 0, 47));
        gameMenu.add(new MenuItem((byte) 0, 3));
        gameMenu.add(new MenuItem((byte) 0, 4));
        MenuItem quitItem = new MenuItem((byte) 0, 28);
        // Quit confirmation. Accept goes to the title menu and command 3 stops and disposes the
        // session; cancel returns to the game menu.
        quitItem.target = this.buildConfirmScreen(0, 0, 128, 160, -1, 15, titleMenu, gameMenu);
        quitItem.target.leftSoftKey.command = 3;
        gameMenu.add(quitItem);
        MenuItem gameExit = new MenuItem((byte) 0, 6);
        gameExit.target = this.buildConfirmScreen(0, 0, 128, 160, -1, 38, gameMenu, gameMenu);
        gameExit.target.leftSoftKey.command = 1;
        gameMenu.add(gameExit);
        gameMenu.leftSoftKey = softKeyLeft;
        gameMenu.rightSoftKey = this.backItem;
        gameMenu.id = 5;
        gameMenu.listener = this;
        this.addScreen(gameMenu);
        gameMenu.layout();
        Screen optionsMenu = new Screen(0, 0, 128, 160, -1);
        // The first shared option label is replaced by the localised string 21. The sound item's
        // value times 25 gives the volume, so a value of 4 means 100.
        MenuItem.optionLabels[0] = strings[21];
        this.soundItem = new MenuItem((byte) 4, MenuItem.optionLabels);
        this.soundItem.setLabel(strings[16]);
        optionsMenu.add(this.soundItem);
        // The vibration choice uses labels 21 and 20; value 1 means on.
        this.vibrationItem = new MenuItem((byte) 4, new int[]{21, 20});
        this.vibrationItem.setLabel(getString(17));
        this.vibrationItem.value = (byte) (vibrationOn ? 1 : 0);
        optionsMenu.add(this.vibrationItem);
        optionsMenu.leftSoftKey = softKeyLeft;
        optionsMenu.rightSoftKey = this.backItem;
        optionsMenu.id = 6;
        optionsMenu.listener = this;
        this.addScreen(optionsMenu);
        optionsMenu.layout();
        // Screens 18 and 20 start empty and are filled by buildSlotSelect. Screen 20 is used after
        // a win in menu mode 1, and any item on it starts the next session.
        Screen slotMenu = new Screen(0, 0, 128, 160, -1);
        slotMenu.rightSoftKey = this.backItem;
        slotMenu.id = 18;
        slotMenu.listener = this;
        this.addScreen(slotMenu);
        slotMenu.layout();
        Screen slotResultMenu = new Screen(0, 0, 128, 160, -1);
        slotResultMenu.leftSoftKey = softKeyLeft;
        slotResultMenu.id = 20;
        slotResultMenu.listener = this;
        this.addScreen(slotResultMenu);
        slotResultMenu.layout();
        // Exit menu, id 16, rebuilt by openExitMenu each time it is opened.
        Screen exitMenu = new Screen(0, 0, 128, 160, -1);
        exitMenu.leftSoftKey = softKeyLeft;
        exitMenu.id = 16;
        exitMenu.listener = this;
        this.addScreen(exitMenu);
        exitMenu.layout();
        // Stats screen, id 11, filled by openStatsScreen. It cannot be navigated, and
        // drawBackground gives it a framed tile background.
        Screen statsMenu = new Screen(0, 0, 128, 160, -1);
        statsMenu.id = 11;
        statsMenu.layoutMode = 2;
        statsMenu.selectable = false;
        statsMenu.listener = this;
        statsMenu.leftSoftKey = softKeyLeft;
        this.addScreen(statsMenu);
        statsMenu.layout();
        // Slot picker, id 13. Its left soft key starts the highlighted slot through onCommand case
        // 13.
        Screen slotPicker = new Screen(0, 0, 128, 160, -1);
        slotPicker.id = 13;
        slotPicker.listener = this;
        slotPicker.leftSoftKey = softKeyLeft;
        slotPicker.rightSoftKey = this.backItem;
        this.addScreen(slotPicker);
        slotPicker.layout();
        // The wait screen is never passed to addScreen, so the 3-pixel content inset is applied
        // here by hand and findScreen cannot find it. With selected -1 no line is highlighted.
        this.waitScreen = new Screen(0, 0, 128, 160, -1);
        this.waitScreen.addText((byte) 0, strings[31]);
        this.waitScreen.id = 23;
        this.waitScreen.listener = this;
        this.waitScreen.contentY += 3;
        this.waitScreen.contentHeight -= 3;
        this.waitScreen.layout();
        this.waitScreen.selected = -1;
        // Pause screen, id 31, shown by hideNotify. runLoop intercepts fire or key 5 on it instead
        // of passing the key to the screen.
        Screen pauseScreen = new Screen(0, 0, 128, 160, -1);
        pauseScreen.addLines((byte) 2, FontRenderer.wrap(strings[29], 108, 0));
        pauseScreen.id = 31;
        pauseScreen.listener = this;
        this.addScreen(pauseScreen);
        pauseScreen.layout();
        updateSpinner(1);

        // keep the loading screen up for at least 2.5 seconds after the images were read
        while (System.currentTimeMillis() - loadStart < 2500L) {
            // Busy-waits, but updateSpinner repaints at most every 55 ms, so the spinner keeps
            // animating during the wait.
            updateSpinner(1);
        }

        // A final positive call, then -1, hides the spinner before its frames are released.
        updateSpinner(102400);
        updateSpinner(-1);
        // The spinner frames are only drawn while showSpinner is true, so they can be dropped here
        // to free memory.
        images[3] = null;
        images[4] = null;
        images[5] = null;
        System.gc();
        // State 6 makes paint draw the background and the current screen.
        this.state = 6;
        // Sound prompt, id 1. Both soft keys lead to the title menu, and onCommand case 1 switches
        // sound effects on for the left key and off for the right.
        Screen soundPrompt = new Screen(0, 0, 128, 160, -1);
        soundPrompt.add(new MenuItem((byte) 0, 7));
        soundPrompt.leftSoftKey = new MenuItem((byte) 3, images[12]);
        soundPrompt.rightSoftKey = new MenuItem((byte) 3, images[13]);
        Screen next = this.findScreen((byte) 2);
        soundPrompt.leftSoftKey.target = next;
        soundPrompt.rightSoftKey.target = next;
        soundPrompt.id = 1;
        soundPrompt.listener = this;
        soundPrompt.contentY += 3;
        soundPrompt.contentHeight -= 3;
        soundPrompt.layout();
        this.screen = soundPrompt;
        // runLoop returns only after exitRequested is set; sound is then stopped and the midlet is
        // destroyed.
        this.runLoop();
        Sound.stop();
        this.midlet.destroyApp(true);
        this.midlet.notifyDestroyed();
    }

    /**
     * With reset, parses the built-in comma list into parsed (at most 60 entries, the rest -1) and
     * sizes the five parallel slot arrays to the number of tokens; the built-in list gives 15
     * slots. Without reset, the arrays must already exist: ids, states and coins are kept, and
     * only flags and scores are cleared.
     */
    private static void initSlots(boolean reset) {
        byte[] parsed = new byte[60];
        if (reset) {
            int pos;
            for (pos = 0; pos < parsed.length; ++pos) {
                parsed[pos] = -1;
            }

            pos = 0;
            int count = 0;
            String rest;
            // Example: "1,2,3" yields token "1" and rest "2,3", then token "2" and rest "3". The
            // loop stops when no comma is left, and the final "3" is taken below.
            for (rest = new String("1,2,3,5,14,4,6,10,8,7,9,11,13,15,12"); (pos = rest.indexOf(",")) > 0; rest = rest.substring(pos + 1)) {
                String token = rest.substring(0, pos);
                parsed[count] = Byte.parseByte(token);
                ++count;
            }

            if (rest.length() > 0) {
                parsed[count] = Byte.parseByte(rest);
                ++count;
            }

            if (count <= 0) {
                count = 0;
            }

            // All five arrays share one length, which every slot loop relies on.
            slotIds = new byte[count];
            slotFlags = new byte[count];
            slotScores = new int[count];
            slotStates = new byte[count];
            slotCoins = new int[count];
        }

        for (int slot = 0; slot < slotIds.length; ++slot) {
            if (reset) {
                slotIds[slot] = parsed[slot];
                // New slots start with state -1 and no coins.
                slotStates[slot] = -1;
                slotCoins[slot] = 0;
            }

            slotFlags[slot] = 0;
            slotScores[slot] = 0;
        }

    }

    private void loadStrings() {
        try {
            // The resource name is /l followed by the language number, for example /l0 for
            // language 0.
            DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/l").append(languageIndex).toString()));
            // The title text is the first string, a space, the MIDlet-Version property and a
            // trailing bar.
            titleText = new StringBuffer().append(in.readUTF()).append(" ").append(this.midlet.getAppProperty("MIDlet-Version")).append("|").toString();
            aboutText = in.readUTF();
            strings = readStringArray(in);
            slotNames = readStringArray(in);
            // One description table is read per entry of slotTypeIds, in the same order, which
            // lookupText relies on. Any read failure leaves the remaining fields unset.
            slotDescriptions = new String[slotTypeIds.length][];

            for (int n = 0; n < slotTypeIds.length; ++n) {
                slotDescriptions[n] = readStringArray(in);
            }

            in.close();
        } catch (Exception ignored) {
        }

    }

    // reads a counted string table followed by a checksum of the first characters
    private static String[] readStringArray(DataInputStream in) {
        // A result of null means a count/checksum mismatch or a failure before allocation. A
        // failure part-way through returns the array with its unread entries null.
        String[] result = null;

        try {
            short count = in.readShort();
            result = new String[count];
            // The checksum is the sum of the first characters, wrapping at 16 bits; empty strings
            // add nothing. For "Ab" and "Cd" it is 65 + 67 = 132, which must equal the stored
            // short.
            short checksum = 0;

            for (int n = 0; n < count; ++n) {
                result[n] = in.readUTF();
                if (result[n].length() > 0) {
                    checksum += result[n].charAt(0);
                }
            }

            short expected = in.readShort();
            if (checksum != expected) {
                result = null;
            }
        } catch (Exception ignored) {
        }

        return result;
    }

    /**
     * The screen's id is -1, so onCommand skips the per-screen switch and only the soft key's
     * command field acts. That is why callers set leftSoftKey.command on the returned screen.
     */
    private Screen buildConfirmScreen(int x, int y, int width, int height, int color, int textIndex, Screen onAccept, Screen onCancel) {
        Screen confirm = new Screen(x, y, width, height, color);
        // Text is wrapped to 108 pixels, which fits inside the 128-pixel screen.
        String[] lines = FontRenderer.wrap(strings[textIndex], 108, 0);
        confirm.add(new MenuItem((byte) 2, lines));
        MenuItem accept = new MenuItem((byte) 3, images[12]);
        MenuItem cancel = new MenuItem((byte) 3, images[13]);
        accept.target = onAccept;
        cancel.target = onCancel;
        confirm.leftSoftKey = accept;
        confirm.rightSoftKey = cancel;
        confirm.listener = this;
        confirm.id = -1;
        confirm.layoutMode = 2;
        // Confirm screens are not registered through addScreen, so they apply the same 3-pixel
        // inset here.
        confirm.contentY += 3;
        confirm.contentHeight -= 3;
        confirm.layout();
        return confirm;
    }

    /**
     * A slot level of 0 (a fresh game) shows only string 48. Otherwise it shows the 1-based slot
     * number, the quoted slot name, a blank line, the goal heading, and then the score goal or the
     * wrapped special-goal text. That branch reads session, so a session must exist.
     */
    private Screen buildSlotInfoScreen() {
        Screen info = new Screen(0, 0, 128, 160, -1);
        if (slotLevel == 0) {
            MenuItem line = new MenuItem((byte) 1, strings[48]);
            line.align = 0;
            info.add(line);
        } else {
            MenuItem title = new MenuItem((byte) 1, new StringBuffer().append(strings[60]).append(" ").append(this.selectedSlot + 1).toString());
            title.align = 0;
            info.add(title);
            MenuItem name = new MenuItem((byte) 1, new StringBuffer().append("\"").append(slotNames[this.selectedSlot]).append("\"").toString());
            name.align = 0;
            info.add(name);
            MenuItem blank = new MenuItem((byte) 1, "");
            blank.align = 0;
            info.add(blank);
            MenuItem goalTitle = new MenuItem((byte) 1, strings[47]);
            goalTitle.align = 0;
            info.add(goalTitle);
            if (!this.session.specialGoal) {
                // The bar puts the score goal on the right of the label, with a gap of at most six
                // line heights.
                MenuItem goal = newTextItem(new StringBuffer().append(strings[58]).append("|").append(this.session.scoreGoal).toString(), 108, FontRenderer.lineHeight(0) * 6, 0);
                info.add(goal);
            } else {
                String[] lines = FontRenderer.wrap(strings[56], 124, 0);

                for (int n = 0; n < lines.length; ++n) {
                    MenuItem line = new MenuItem((byte) 1, lines[n]);
                    line.align = 0;
                    info.add(line);
                }
            }
        }

        info.layoutMode = 2;
        info.id = 24;
        // The left soft key of this id-24 screen starts or resumes play in onCommand case 24.
        info.leftSoftKey = new MenuItem((byte) 3, images[12]);
        info.listener = this;
        info.contentY += 3;
        info.contentHeight -= 3;
        info.layout();
        return info;
    }

    /**
     * Kind 3 shows the about text and kind 4 the title and version, with debugSuffix added when
     * the code toggle is on. Any other kind gives an empty screen that keeps the default id.
     */
    private Screen buildAboutScreen(Screen back, byte kind) {
        Screen about = new Screen(0, 0, 128, 160, -1);
        FontRenderer.setStyle(0, 0);
        String text = "";
        if (kind == 3) {
            text = aboutText;
            about.id = 3;
        } else if (kind == 4) {
            text = titleText;
            if (cheatUnlocked) {
                text = new StringBuffer().append(text).append(debugSuffix).toString();
            }

            about.id = 4;
        }

        about.addLines((byte) 2, FontRenderer.wrap(text, 108, 0));
        about.selectable = false;
        // The back soft key returns to the screen passed in as back.
        about.rightSoftKey = new MenuItem((byte) 3, images[14]);
        about.rightSoftKey.target = back;
        about.listener = this;
        about.layoutMode = 2;
        about.contentY += 3;
        about.contentHeight -= 3;
        about.layout();
        return about;
    }

    public static Image readImage(DataInputStream in, int variant, boolean includeOptional) {
        return decodeImage(in, variant, includeOptional);
    }

    // entry: flags byte (0x80 = empty, 0x02 = has patches, 0x01 = optional), image data, then patch blocks
    private static Image decodeImage(DataInputStream in, int variant, boolean includeOptional) {
        // patchCount stays 0 unless flag 0x02 is set, so entries without patches skip both patch
        // loops.
        byte patchCount = 0;

        try {
            byte flags;
            // An empty entry consumes only its flag byte.
            if (((flags = in.readByte()) & 128) != 0) {
                return null;
            } else {
                if ((flags & 2) != 0) {
                    patchCount = in.readByte();
                }

                // An optional entry is skipped whole, including its patch blocks, so that the
                // stream stays aligned for the next entry.
                if ((flags & 1) != 0 && !includeOptional) {
                    in.skipBytes(in.readUnsignedShort());

                    for (int n = 0; n < patchCount; ++n) {
                        in.skipBytes(in.readUnsignedShort());
                    }

                    return null;
                } else {
                    byte[] data = new byte[in.readShort()];
                    in.readFully(data);

                    // Patch n is applied only when variant equals n + 1, so variant 0 always gives
                    // the unpatched image. Example: variant 2 with three patches applies the
                    // second block and skips the first and third.
                    for (int n = 0; n < patchCount; ++n) {
                        if (n + 1 == variant) {
                            // The chosen patch block overwrites data from byte 41 onward, for as
                            // many bytes as its length prefix gives.
                            in.readFully(data, 41, in.readUnsignedShort());
                        } else {
                            in.skipBytes(in.readUnsignedShort());
                        }
                    }

                    return Image.createImage(data, 0, data.length);
                }
            }
        } catch (Exception ignored) {
            // On any failure, null is returned and the stream is left wherever the read stopped.
            return null;
        }
    }

    /**
     * Follows the same entry layout as decodeImage but never builds an image and ignores the
     * optional flag. A failure in one entry is swallowed and the next entry is still attempted.
     */
    public static void skipImages(DataInputStream in, int count) {
        if (count <= 0) {
            return;
        }

        for (int n = 0; n < count; ++n) {
            byte patchCount = 0;

            try {
                byte flags;
                if (((flags = in.readByte()) & 128) == 0) {
                    if ((flags & 2) != 0) {
                        patchCount = in.readByte();
                    }

                    in.skipBytes(in.readUnsignedShort());

                    for (int patch = 0; patch < patchCount; ++patch) {
                        in.skipBytes(in.readUnsignedShort());
                    }
                }
            } catch (Exception ignored) {
            }
        }

    }

    /**
     * The outer loop always returns once exitRequested is seen, so the method is a single frame
     * loop until exit.
     */
    private void runLoop() {
        keyQueueSize = 0;
        frameCount = 0;

        while (true) {
            while (!this.exitRequested) {
                long frameStart = System.currentTimeMillis();
                if (keyQueueSize > 0) {
                    int count;
                    // swap the queues so keys arriving while these are handled go to the other buffer
                    synchronized (this) {
                        count = keyQueueSize;
                        int[][] pending = keyQueueSpare;
                        keyQueueSpare = this.keyQueue;
                        this.keyQueue = pending;
                        keyQueueSize = 0;
                    }

                    for (int n = 0; n < count; ++n) {
                        // Events are read from keyQueueSpare, which holds the swapped-out queue
                        // after the block above.
                        int keyCode = keyQueueSpare[n][1];
                        int key = mapKeyCode(keyCode);
                        int action = this.mapGameAction(keyCode);
                        switch (keyQueueSpare[n][0]) {
                            // Type 0 is a release. With a screen open it only resets the screen's
                            // key repeat; with no screen it goes to the session, and only during
                            // gameplay (state 7).
                            case 0:
                                if (this.screen != null) {
                                    this.screen.keyRepeat = 0;
                                } else if (this.state == 7) {
                                    this.session.keyReleased(key, action);
                                }
                                break;
                            case 1:
                                if (this.screen != null) {
                                    // On the pause screen, fire (action 3) or key 5 (code 13)
                                    // resumes. After an in-game pause, play continues with
                                    // resumeRequested set.
                                    if (this.screen.id == 31 && (action == 3 || key == 13)) {
                                        if (this.pausedInGame) {
                                            this.pausedInGame = false;
                                            this.session.resumeRequested = true;
                                            this.screen = null;
                                            this.state = 7;
                                            if (soundEffects) {
                                                Sound.play(0, -1);
                                            }
                                        } else {
                                            // After a menu pause the saved screen is restored.
                                            // Music restarts always for the stats, exit and
                                            // slot-info screens or a screen whose back leads to
                                            // the exit menu, and for any other screen only when no
                                            // session exists.
                                            this.screen = this.savedScreen;
                                            if (soundEffects) {
                                                if (this.screen.id != 11 && this.screen.id != 16 && this.screen.id != 24 && (this.screen.rightSoftKey == null || this.screen.rightSoftKey.target == null || this.screen.rightSoftKey.target.id != 16)) {
                                                    if (this.session == null) {
                                                        Sound.play(0, -1);
                                                    }
                                                } else {
                                                    Sound.play(0, -1);
                                                }
                                            }
                                        }
                                    } else {
                                        this.screen.handleKey(key, action);
                                    }
                                } else if (this.state == 7) {
                                    this.session.keyPressed(key, action);
                                }
                        }
                    }
                }

                if (this.screen != null) {
                    this.screen.tick();
                }

                switch (this.state) {
                    // State 7 advances the game one step per frame.
                    case 7:
                        this.session.update();
                        break;
                    // State 9, set by openWaitScreen, creates the session on the next frame. With
                    // pendingRestore set, record 2 is loaded into it before start, and the
                    // slot-info screen is then shown.
                    case 9:
                        this.state = 8;
                        Sound.reset();
                        this.session = new GameSession(this);
                        if (this.pendingRestore) {
                            this.pendingRestore = false;
                            this.loadRecord(2);
                        }

                        this.session.start(false, false);
                        if (soundEffects) {
                            Sound.play(0, -1);
                        }

                        this.screen = this.buildSlotInfoScreen();
                        // Drops keys pressed while the session was loading so they cannot act on
                        // the slot-info screen.
                        keyQueueSize = 0;
                }

                repaintNow();
                ++frameCount;
                long frameEnd = System.currentTimeMillis();
                int delay;
                // Gameplay frames last 50 ms times GameSession.frameTicks. With frameTicks 1 and a
                // 20 ms frame the loop sleeps 30 ms. Menus use 1000/frameRate, which is 50 ms at
                // 20 fps, and an overrun frame does not sleep.
                if (this.state == 7) {
                    if ((delay = (int) (50 * GameSession.frameTicks - (frameEnd - frameStart))) > 0) {
                        sleepMillis(delay);
                    }
                } else if (frameRate > 0 && (delay = (int) (1000 / frameRate - (frameEnd - frameStart))) > 0) {
                    sleepMillis(delay);
                }
            }

            return;
        }
    }

    protected final void showNotify() {
    }

    /**
     * Gameplay is paused and the pause screen shown; pausedInGame tells runLoop to resume play
     * later. A menu screen is saved and replaced by the pause screen, except screens with id 0, 23
     * (wait) or 31 (pause), which are left as they are.
     */
    protected final void hideNotify() {
        if (this.state == 7) {
            this.session.pause();
            this.pausedInGame = true;
            this.state = 6;
            this.screen = this.findScreen((byte) 31);
        } else if (this.screen != null && this.screen.id != 0 && this.screen.id != 23 && this.screen.id != 31) {
            this.savedScreen = this.screen;
            this.state = 6;
            this.screen = this.findScreen((byte) 31);
        }

        if (soundEffects) {
            Sound.stop();
        }

    }

    /**
     * serviceRepaints blocks until paint has run, so callers can show a frame such as the wait
     * screen before a long step.
     */
    public static void repaintNow() {
        instance.repaint();
        instance.serviceRepaints();
    }

    public final void paint(Graphics g) {
        try {
            graphics = g;
            FontRenderer.graphics = g;
            // While suspendPaint is set, only the background and the wait screen are drawn,
            // whatever the state.
            if (suspendPaint) {
                this.drawBackground();
                this.waitScreen.paint(graphics);
            } else {
                // States 1 to 3 draw nothing, and states 4 and 5 clear to black.
                switch (this.state) {
                    case -1:
                        g.setColor(16777215);
                        g.fillRect(0, 0, 128, 160);
                        break;
                    case 0:
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, 128, 160);
                        graphics.drawImage(images[0], 64, 80, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                    case 4:
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 128, 160);
                        break;
                    case 5:
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 128, 160);
                        break;
                    case 6:
                    case 8:
                        this.drawBackground();
                        if (this.screen != null) {
                            this.screen.paint(graphics);
                        }
                        break;
                    case 7:
                        this.session.paint(graphics);
                        break;
                }

                if (showSpinner) {
                    int left = 64 - (images[3].getWidth() >> 1);
                    // The spinner is centred on x 64 and y 80 using the frame-3 width.
                    graphics.drawImage(images[3 + spinnerFrame], left, 80, Graphics.VCENTER | Graphics.LEFT);
                }

            }
        } catch (Exception ignored) {
        }
    }

    private void drawBackground() {
        // Only the stats screen (id 11) gets the tiled frame; any other screen, and any screen
        // while suspendPaint is set, gets a near-black fill.
        if (!suspendPaint && this.screen != null && this.screen.id == 11) {
            graphics.setColor(2733567);
            graphics.fillRect(0, 0, 128, 160);
            // frame tiles 120..128 are laid over the 124x156 area inset by 2 pixels
            int tileWidth = images[120].getWidth();
            int tileHeight = images[120].getHeight();
            int cols = 124 / tileWidth + 1;
            int rows = 156 / tileHeight + 1;
            // With 20-pixel tiles: cols = 124/20 + 1 = 7 and lastWidth = 124 - 6*20 = 4; rows =
            // 156/20 + 1 = 8 and lastHeight = 156 - 7*20 = 16.
            int lastWidth = 124 - (cols - 1) * tileWidth;
            int lastHeight = 156 - (rows - 1) * tileHeight;
            int y = 2;

            for (int row = 0; row < rows; ++row) {
                int x = 2;

                for (int col = 0; col < cols; ++col) {
                    int tile;
                    // Of images 120 to 128: corners are 7 top-left, 1 top-right, 5 bottom-left and
                    // 3 bottom-right; edges are 0 top, 4 bottom, 6 left and 2 right; 8 is the
                    // interior.
                    if (row == 0) {
                        if (col == 0) {
                            tile = 7;
                        } else if (col == cols - 1) {
                            tile = 1;
                        } else {
                            tile = 0;
                        }
                    } else if (row == rows - 1) {
                        if (col == 0) {
                            tile = 5;
                        } else if (col == cols - 1) {
                            tile = 3;
                        } else {
                            tile = 4;
                        }
                    } else if (col == 0) {
                        tile = 6;
                    } else if (col == cols - 1) {
                        tile = 2;
                    } else {
                        tile = 8;
                    }

                    tile += 120;
                    // The last column and row are pinned so they end at 126 and 158, the 2-pixel
                    // inset. With 20-pixel tiles the last column sits at x 106.
                    if (col == cols - 1) {
                        x = 126 - tileWidth;
                    }

                    if (row == rows - 1) {
                        y = 158 - tileHeight;
                    }

                    boolean clipped = false;
                    // The tile before the last is clipped to the leftover size, so it does not
                    // draw under the pinned tile. With 20-pixel tiles the column at x 102 is
                    // clipped to 4 pixels, ending at 106.
                    if (col == cols - 2) {
                        graphics.setClip(x, y, lastWidth, tileHeight);
                        clipped = true;
                    }

                    if (row == rows - 2) {
                        graphics.setClip(x, y, tileWidth, lastHeight);
                        clipped = true;
                    }

                    graphics.drawImage(images[tile], x, y, Graphics.TOP | Graphics.LEFT);
                    if (clipped) {
                        // The clip is reset to the full screen after each clipped tile.
                        graphics.setClip(0, 0, 128, 160);
                    }

                    x += tileWidth;
                }

                y += tileHeight;
            }
        } else {
            graphics.setColor(8, 8, 12);
            graphics.fillRect(0, 0, 128, 160);
        }

    }

    /**
     * Every call updates visibility from the sign of progress, but the frame advances and repaints
     * only once 55 ms have passed. Calls made more often than that only set the flag. Frames cycle
     * 0, 1, 2.
     */
    public static void updateSpinner(int progress) {
        showSpinner = progress >= 0;
        if (lastAnimTime + 55L < System.currentTimeMillis()) {
            spinnerFrame = (spinnerFrame + 1) % 3;
            repaintNow();
            lastAnimTime = System.currentTimeMillis();
        }

    }

    public final void keyPressed(int keyCode) {
        int key;
        // '#' starts a code, digits are collected, '*' submits it
        if ((key = mapKeyCode(keyCode)) == 19 && this.cheatArmed) {
            String code;
            // One code toggles cheatUnlocked, which adds debugSuffix to the version screen.
            // Another sets autoWin and forces a win when a session exists. A third, accepted only
            // on the about screen (id 3), sets every slot state to 1 and saves record 1.
            if ((code = this.cheatInput.toString()).equals("28453")) {
                cheatUnlocked = !cheatUnlocked;
            } else if (code.equals("946")) {
                if (this.session != null) {
                    autoWin = true;
                    this.session.forceWin();
                }
            } else if (code.equals("865625") && this.screen != null && this.screen.id == 3) {
                for (int n = 0; n < slotStates.length; ++n) {
                    slotStates[n] = 1;
                }

                this.saveRecord(1);
            }

            // Any submission disarms and clears the buffer, whether or not the code matched.
            this.cheatArmed = false;
            this.cheatInput.setLength(0);
        } else if (this.cheatArmed) {
            // Digit keys map to 8 to 17, so key - 8 gives the digit; KEY_NUM5 becomes 13 and
            // appends "5". Other keys append other numbers and spoil the code.
            this.cheatInput.append(key - 8);
        } else if (key == 18 && !this.cheatArmed) {
            this.cheatArmed = true;
        }

        // Every press is still queued for the game, including the ones used for codes.
        this.queueKey(true, keyCode);
    }

    private synchronized void queueKey(boolean pressed, int keyCode) {
        // A full queue drops the new event silently. Synchronising on the canvas pairs with the
        // swap in runLoop.
        if (keyQueueSize == keyQueue.length) {
            return;
        }

        int slot = keyQueueSize++;
        // Column 0 is 1 for a press and 0 for a release; column 1 is the raw key code.
        this.keyQueue[slot][0] = pressed ? 1 : 0;
        this.keyQueue[slot][1] = keyCode;
    }

    public static void clearKeyQueue() {
        // Not synchronised; it discards whatever events are pending.
        keyQueueSize = 0;
    }

    public final void keyReleased(int keyCode) {
        this.queueKey(false, keyCode);
    }

    public final void onCommand(Screen source, MenuItem item) {
        // The first switch acts by screen id; the second acts on the item's command field for any
        // screen, unless a case has returned first.
        switch (source.id) {
            case 1:
                if (item.equals(source.leftSoftKey)) {
                    source.dismiss();
                    // Sound effects go on, music track 0 starts, and the option item is synced to
                    // the volume: volume 100 gives value 4.
                    soundEffects = true;
                    Sound.play(0, -1);
                    this.soundItem.value = (byte) (Sound.getVolume() / 25);
                } else if (item.equals(source.rightSoftKey)) {
                    source.dismiss();
                    soundEffects = false;
                }
                break;
            case 2:
                // Continue sets pendingRestore after beginSession; it is read only on the next
                // runLoop frame, when state 9 builds the session.
                if (item.isCommand(2)) {
                    this.beginSession(false);
                    this.pendingRestore = true;
                } else if (item.isCommand(1)) {
                    this.returnScreen = this.screen;
                    // With slot progress present, a confirmation (id 15) is shown before it is
                    // overwritten; otherwise a fresh game starts at once.
                    if (hasAnySlot()) {
                        Screen confirm = new Screen(0, 0, 128, 160, -1);
                        confirm.addLines((byte) 2, FontRenderer.wrap(strings[69], 108, 0));
                        confirm.leftSoftKey = new MenuItem((byte) 3, images[12]);
                        confirm.rightSoftKey = new MenuItem((byte) 3, images[13]);
                        confirm.id = 15;
                        confirm.listener = this;
                        confirm.layoutMode = 2;
                        confirm.contentY += 3;
                        confirm.contentHeight -= 3;
                        confirm.layout();
                        this.screen = confirm;
                    } else {
                        this.beginSession(true);
                    }
                } else if (item.isCommand(22)) {
                    this.returnScreen = this.screen;
                    this.screen = this.buildSlotSelect(false);
                } else if (item.isCommand(4)) {
                    this.screen = this.buildAboutScreen(this.screen, (byte) 3);
                } else if (item.isCommand(5)) {
                    this.screen = this.buildAboutScreen(this.findScreen((byte) 2), (byte) 4);
                } else if (item.isCommand(3)) {
                    // returnScreen records where the options back key (case 6) should go.
                    this.returnScreen = this.screen;
                    Screen options = this.findScreen((byte) 6);
                    options.layout();
                    this.screen = options;
                } else if (item.isCommand(23)) {
                    try {
                        this.midlet.platformRequest(this.midlet.getAppProperty("WAP-LINK"));
                    } catch (Exception ignored) {
                    }
                }
                break;
            case 5:
                // Item 11 and the back item skip this block and resume play through the code below
                // it.
                if (!item.isCommand(11) && !item.equals(this.backItem)) {
                    if (item.isCommand(47)) {
                        this.screen = this.buildSlotInfoScreen();
                    } else if (item.isCommand(4)) {
                        this.screen = this.buildAboutScreen(this.screen, (byte) 3);
                    } else if (item.isCommand(3)) {
                        this.returnScreen = this.screen;
                        Screen options = this.findScreen((byte) 6);
                        options.layout();
                        this.screen = options;
                    } else if (item.isEnabled() && item.isCommand(35)) {
                        this.session.beginLevel(true);
                        this.session.continueGame();
                        this.screen = null;
                        this.state = 7;
                        if (soundEffects) {
                            Sound.play(0, -1);
                        }
                    }
                    break;
                }

                this.session.resumeRequested = true;
                this.screen = null;
                this.state = 7;
                if (soundEffects) {
                    Sound.play(0, -1);
                }
                break;
            case 6:
                if (item.equals(this.backItem)) {
                    // Record 0 is saved while suspendPaint keeps the wait screen drawn.
                    suspendPaint = true;
                    repaintNow();
                    this.saveRecord(0);
                    suspendPaint = false;
                    this.screen = this.returnScreen;
                    break;
                }

                MenuItem selected = (MenuItem) source.items.elementAt(source.selected);
                // Any other key on the options screen changes the highlighted item's value and
                // applies it at once.
                selected.changeValue(14);
                this.onOptionChanged(selected, selected.value);
                break;
            case 11:
                boolean slotDone = this.session.slotCompleted();
                // Goals met: menu mode 1 opens the exit menu with retry. Menu mode 2 opens the
                // slot list after a completed slot, or otherwise the exit menu without retry.
                if (meetsRequirements()) {
                    this.canProceed = true;
                    switch (this.menuMode) {
                        case 1:
                            this.openExitMenu(true);
                            break;
                        case 2:
                            if (slotDone) {
                                this.screen = this.buildSlotSelect(true);
                                if (soundEffects) {
                                    Sound.play(0, -1);
                                }
                            } else {
                                this.openExitMenu(false);
                            }
                    }
                } else {
                    this.canProceed = false;
                    switch (this.menuMode) {
                        case 1:
                        case 2:
                            // Goals missed: only the left soft key acts. noRetry removes retry;
                            // otherwise retry is offered only in menu mode 1, and that path
                            // returns before the reset below.
                            if (item.equals(source.leftSoftKey)) {
                                if (this.session.noRetry) {
                                    this.openExitMenu(false);
                                    break;
                                }
                                this.openExitMenu(this.menuMode == 1);
                                return;
                            }
                            break;
                    }
                }

                // A short sleep and a queue clear stop keys held from gameplay from acting on the
                // new menu.
                this.state = 6;

                try {
                    Thread.sleep(100L);
                } catch (InterruptedException ignored) {
                }

                keyQueueSize = 0;
                break;
            case 13:
                if (item.equals(source.leftSoftKey)) {
                    // The item's value holds its slot index, set by buildSlotSelect.
                    this.selectedSlot = ((MenuItem) source.items.elementAt(source.selected)).value;
                    slotLevel = slotIds[this.selectedSlot];
                    GameSession.checkpoint = null;
                    // openWaitScreen leaves state 9, so runLoop builds the session for this slot
                    // on the next frame.
                    this.openWaitScreen();
                } else if (item.equals(source.rightSoftKey)) {
                    this.screen = this.returnScreen;
                }
                break;
            case 15:
                if (item.equals(source.rightSoftKey)) {
                    source.dismiss();
                    this.screen = this.returnScreen;
                } else {
                    source.dismiss();
                    this.beginSession(true);
                }
                break;
            case 16:
                // Retry disposes the current session and starts again at the first slot that is
                // not yet cleared.
                if (item.isCommand(49)) {
                    this.session.dispose(false);
                    this.session = null;
                    this.beginSession(false);
                } else if (item.isCommand(35)) {
                    this.session.beginLevel(true);
                    this.session.continueGame();
                    this.screen = null;
                    this.state = 7;
                    if (soundEffects) {
                        Sound.play(0, -1);
                    }
                } else if (item.isCommand(50)) {
                    this.session.beginLevel(false);
                    this.screen = null;
                    this.state = 7;
                    if (soundEffects) {
                        Sound.play(0, -1);
                    }
                } else if (item.isCommand(28)) {
                }
                break;
            case 17:
                this.screen = this.returnScreen;
                break;
            case 18:
                if (item.equals(source.rightSoftKey)) {
                    this.screen = this.returnScreen;
                }
                break;
            case 20:
                this.beginSession(false);
                break;
            case 21:
                // Shown by beginSession when every slot is cleared. Flags and scores are reset,
                // record 1 is saved, and the title menu returns.
                suspendPaint = true;
                repaintNow();
                allCleared = false;
                initSlots(false);
                this.saveRecord(1);
                suspendPaint = false;
                this.screen = this.findScreen((byte) 2);
                if (soundEffects) {
                    Sound.play(0, -1);
                }
                break;
            case 24:
                if (item.equals(source.leftSoftKey)) {
                    this.state = 7;
                    this.screen = null;
                    this.session.resumeRequested = true;
                    if (soundEffects) {
                        Sound.play(0, -1);
                    }
                }
        }

        switch (item.command) {
            case 1:
                // Command 1 ends runLoop after stopping any session.
                if (this.session != null) {
                    this.session.stop();
                }

                this.exitRequested = true;
                return;
            case 2:
                return;
            case 3:
                // Quit to title; session must be non-null here.
                this.session.stop();
                this.session.dispose(false);
                this.session = null;
                Sound.stop();
                if (soundEffects) {
                    Sound.play(0, -1);
                }
                break;
            case 5:
                Progress.reset();
                this.openWaitScreen();
                // Overrides the state 9 set by openWaitScreen, so runLoop does not replace the
                // session being reset.
                this.state = 8;
                this.session.reset();
                this.session.beginLevel(false);
                if (soundEffects) {
                    Sound.play(0, -1);
                }

                this.screen = this.buildSlotInfoScreen();
                return;
            case 6:
            case 7:
                switch (item.command) {
                    case 6:
                        this.session.beginLevel(false);
                        this.screen = null;
                        this.state = 7;
                        if (soundEffects) {
                            Sound.play(0, -1);
                            return;
                        }
                        return;
                    case 7:
                        this.screen = null;
                        this.state = 7;
                        // Command 7 resumes play with the session's phase set to 2.
                        this.session.phase = 2;
                        if (soundEffects) {
                            Sound.play(0, -1);
                            return;
                        }
                        return;
                    default:
                        return;
                }
        }

    }

    private static boolean hasCommand(Screen target, int command) {
        for (int n = 0; n < target.items.size(); ++n) {
            if (((MenuItem) target.items.elementAt(n)).isCommand(command)) {
                return true;
            }
        }

        return false;
    }

    private Screen buildSlotSelect(boolean afterWin) {
        // After a win in menu mode 1, screen 20 is used, where any choice starts the next session;
        // otherwise screen 18.
        Screen select = this.findScreen(afterWin && this.menuMode == 1 ? (byte) 20 : (byte) 18);
        select.scrollOffset = 0;
        select.items.removeAllElements();

        for (int slot = 0; slot < slotIds.length; ++slot) {
            // Slots with a negative id are left out. Each entry shows the 1-based slot number and
            // its coins and keeps its slot index in value.
            if (slotIds[slot] >= 0) {
                MenuItem entry = new MenuItem((byte) 0, new StringBuffer().append(strings[60]).append(" ").append(slot + 1).append("   ").append(slotCoins[slot]).toString());
                entry.value = (byte) slot;
                select.add(entry);
            }
        }

        select.layout();
        if (afterWin) {
            // After a win, the entry at position selectedSlot is highlighted and scrolled into
            // view.
            select.selected = this.selectedSlot;
            select.scrollToSelected();
        }

        return select;
    }

    public final void openWaitScreen() {
        // The wait screen is shown and painted once, unless one is already up.
        if (this.state != 8) {
            this.screen = this.waitScreen;
            this.state = 8;
            repaintNow();
        }

        // Always ends in state 9, so the next frame creates a session; callers that do not want
        // that set a different state afterwards.
        this.state = 9;
    }

    public final void beginSession(boolean fresh) {
        this.menuMode = 1;
        this.openWaitScreen();
        GameSession.checkpoint = null;
        // A fresh game keeps slot ids, states and coins and clears flags and scores; slot level 0
        // makes the slot-info screen show its intro text.
        if (fresh) {
            initSlots(false);
            slotLevel = 0;
            this.newGame = true;
            return;
        }

        boolean allDone = true;

        // The first slot with id of 0 or more and flag 0 is chosen. With flags 1, 1, 0 it is slot
        // 2, and slotLevel becomes slotIds[2].
        for (int slot = 0; slot < slotIds.length; ++slot) {
            if (slotIds[slot] >= 0 && slotFlags[slot] == 0) {
                this.selectedSlot = slot;
                allDone = false;
                break;
            }
        }

        // When every slot is cleared, the all-done screen (id 21) replaces the wait screen, and
        // state 6 cancels the session creation that state 9 would start.
        if (allDone) {
            Screen done = new Screen(0, 0, 128, 160, -1);
            done.addLines((byte) 2, FontRenderer.wrap(strings[65], 108, 0));
            done.leftSoftKey = new MenuItem((byte) 3, images[12]);
            done.id = 21;
            done.layoutMode = 2;
            done.listener = this;
            done.contentY += 3;
            done.contentHeight -= 3;
            done.layout();
            this.screen = done;
            this.state = 6;
            return;
        }

        slotLevel = slotIds[this.selectedSlot];
    }

    public final void onOptionChanged(MenuItem item, int value) {
        if (item.equals(this.soundItem)) {
            boolean wasOn = soundEffects;
            // Value times 25 sets the volume, for example 3 gives 75; value 0 only disables
            // effects.
            if (value > 0) {
                Sound.setVolume(value * 25);
                soundEffects = true;
            } else {
                soundEffects = false;
            }

            // When on, the current track restarts. Turning sound off stops playback only if it was
            // on before.
            if (soundEffects) {
                if (Sound.track == 1) {
                    Sound.play(1, 1);
                } else {
                    Sound.play(0, -1);
                }
            } else if (wasOn) {
                Sound.stop();
            }
        }

        if (item.equals(this.vibrationItem)) {
            // The vibration option vibrates for 70 ms when switched on and stops vibrating when off.
            if (vibrationOn = value != 0) {
                Main.vibrate(70);
            } else {
                Main.vibrate(0);
            }

        }
    }

    public final void saveRecord(int kind) {
        byte[] data = null;

        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(1500);
            DataOutputStream out = new DataOutputStream(bytes);
            // Record 0 holds language, volume, track and vibrationOn, 4 bytes in all. Record 1 holds
            // slot, started flag and count, then 11 bytes per slot, then allCleared. With 15 slots
            // that is 3 + 15*11 + 1 = 169 bytes. Record 2 is whatever the session writes.
            if (kind == 0) {
                out.writeByte(languageIndex);
                out.writeByte(Sound.getVolume());
                out.writeByte(Sound.track);
                out.writeBoolean(vibrationOn);
            } else if (kind == 1) {
                out.writeByte(this.selectedSlot);
                out.writeBoolean(sessionStarted);
                out.writeByte(slotIds.length);

                for (int slot = 0; slot < slotFlags.length; ++slot) {
                    out.writeByte(slotIds[slot]);
                    out.writeByte(slotFlags[slot]);
                    out.writeInt(slotScores[slot]);
                    out.writeByte(slotStates[slot]);
                    out.writeInt(slotCoins[slot]);
                }

                out.writeBoolean(allCleared);
            } else if (kind == 2) {
                // Kind 2 needs a live session.
                this.session.save(out);
            }

            out.close();
            bytes.close();
            data = bytes.toByteArray();
        } catch (Exception ignored) {
        }

        if (data != null) {
            this.saveTo(kind, data);
        }

    }

    private void saveTo(int kind, byte[] data) {
        try {
            RecordStore store;
            // A new store gets its first record, which RecordStore numbers 1; later saves
            // overwrite record 1. Failures are swallowed.
            if ((store = RecordStore.openRecordStore(recordStoreNames[kind], true)).getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }

            store.closeRecordStore();
        } catch (Exception ignored) {
        }

    }

    private static boolean hasAnySlot() {
        // Counts slots with flag 1 and a non-negative id.
        int cleared = 0;

        for (int slot = 0; slot < slotFlags.length; ++slot) {
            if (slotFlags[slot] == 1 && slotIds[slot] >= 0) {
                ++cleared;
            }
        }

        // True when allCleared is set, or when some but not all slots are cleared. With 15 slots,
        // 3 cleared gives true and 0 gives false; 15 gives false unless allCleared is set.
        if (!allCleared && (cleared <= 0 || cleared >= slotFlags.length)) {
            return false;
        }

        return true;
    }

    private void loadRecord(int kind) {
        // With no stored record, every field keeps its current value.
        if (!recordExists(kind)) {
            return;
        }

        // The record is read into a fixed 1500-byte buffer; a failed read leaves it zeroed, so the
        // parse below then yields zeros.
        byte[] data = new byte[1500];
        try {
            RecordStore store = RecordStore.openRecordStore(recordStoreNames[kind], true);
            store.getRecord(1, data, 0);
            store.closeRecordStore();
        } catch (Exception ignored) {
        }

        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // Fields are read in exactly the order saveRecord writes them.
            if (kind == 0) {
                languageIndex = in.readByte();
                Sound.setVolume(in.readByte());
                Sound.track = in.readByte();
                vibrationOn = in.readBoolean();
            } else if (kind == 1) {
                this.selectedSlot = in.readByte();
                sessionStarted = in.readBoolean();
                byte count = in.readByte();
                // Slot arrays are reallocated to the stored count. A failure part-way leaves them
                // partly filled.
                slotIds = new byte[count];
                slotFlags = new byte[count];
                slotScores = new int[count];
                slotStates = new byte[count];
                slotCoins = new int[count];

                for (int slot = 0; slot < count; ++slot) {
                    slotIds[slot] = in.readByte();
                    slotFlags[slot] = in.readByte();
                    slotScores[slot] = in.readInt();
                    slotStates[slot] = in.readByte();
                    slotCoins[slot] = in.readInt();
                }

                allCleared = in.readBoolean();
            } else if (kind == 2) {
                this.session.load(in);
            }
        } catch (Exception ignored) {
        }

    }

    private int mapGameAction(int keyCode) {
        switch (keyCode) {
            // Code -5 gives action 3 (fire). Number keys 2, 4, 5, 6 and 8 give 4 (up), 6 (left), 3
            // (fire), 7 (right) and 5 (down).
            case -5:
                return 3;
            default:
                switch (mapKeyCode(keyCode)) {
                    case 10:
                        return 4;
                    case 12:
                        return 6;
                    case 13:
                        return 3;
                    case 14:
                        return 7;
                    case 16:
                        return 5;
                    default:
                        byte action = 0;

                        int gameAction;
                        try {
                            // Other keys fall back to the canvas game action; FIRE and unmapped
                            // actions give 0, as does a failing lookup.
                            gameAction = this.getGameAction(keyCode);
                        } catch (Exception ignored) {
                            return action;
                        }

                        switch (gameAction) {
                            case UP:
                                action = 4;
                                break;
                            case LEFT:
                                action = 6;
                                break;
                            case RIGHT:
                                action = 7;
                                break;
                            case DOWN:
                                action = 5;
                        }

                        return action;
                }
        }
    }

    private static int mapKeyCode(int keyCode) {
        switch (keyCode) {
            // Codes -7 and -6 give 2 and 1; pound and star give 18 and 19. Digits 0 to 9 give 8 to
            // 17, and anything else gives 0.
            case -7:
                return 2;
            case -6:
                return 1;
            case KEY_POUND:
                return 18;
            case KEY_STAR:
                return 19;
            case KEY_NUM0:
                return 8;
            case KEY_NUM1:
                return 9;
            case KEY_NUM2:
                return 10;
            case KEY_NUM3:
                return 11;
            case KEY_NUM4:
                return 12;
            case KEY_NUM5:
                return 13;
            case KEY_NUM6:
                return 14;
            case KEY_NUM7:
                return 15;
            case KEY_NUM8:
                return 16;
            case KEY_NUM9:
                return 17;
            default:
                return 0;
        }
    }

    public static Image getImage(int index) {
        // No bounds check is made; valid indexes are 0 to 162, and entries 3 to 5 are null after
        // loading.
        return images[index];
    }

    public static String getString(int index) {
        return strings[index];
    }

    public static String lookupText(int typeId, int index) {
        // The position of typeId in slotTypeIds selects the table. For type 14, position 5 gives
        // slotDescriptions[5][index]. An unknown type gives an empty string.
        for (int n = 0; n < slotTypeIds.length; ++n) {
            if (slotTypeIds[n] == typeId) {
                return slotDescriptions[n][index];
            }
        }

        return "";
    }

    private void addScreen(Screen target) {
        // Registered screens can be found by findScreen, and each gets the 3-pixel content inset.
        this.screens.addElement(target);
        target.contentY += 3;
        target.contentHeight -= 3;
    }

    public final void updateContinueItem(Screen target) {
        if (hasAnySlot()) {
            // The Continue item (command 2) is kept at position 0: it is inserted there when
            // progress exists and removed from there when none does.
            if (!hasCommand(target, 2)) {
                target.items.insertElementAt(new MenuItem((byte) 0, 2), 0);
                target.layout();
            }
        } else if (hasCommand(target, 2)) {
            target.items.removeElementAt(0);
            target.layout();
        }

    }

    private Screen findScreen(byte id) {
        int count = this.screens.size();

        for (int n = 0; n < count; ++n) {
            if (((Screen) this.screens.elementAt(n)).id == id) {
                // The title menu has its Continue item re-synced every time it is looked up.
                if (id == 2) {
                    this.updateContinueItem((Screen) this.screens.elementAt(n));
                }

                return (Screen) this.screens.elementAt(n);
            }
        }

        // Screens never passed to addScreen are not found here, such as waitScreen, the sound prompt
        // and confirm screens. Callers dereference the result, so only registered ids may be asked
        // for.
        return null;
    }

    public final void openGameMenu() {
        this.screen = this.findScreen((byte) 5);

        int n;
        for (n = 0; n < this.screen.items.size(); ++n) {
            // Finds the Continue item by its command 8. It is enabled only with a checkpoint and
            // an unfinished session.
            if (((MenuItem) this.screen.items.elementAt(n)).command == 8) {
                boolean canContinue = GameSession.checkpoint != null && !this.session.finished;
                ((MenuItem) this.screen.items.elementAt(n)).setEnabled(canContinue);
                this.screen.layout();
                // If the disabled item was highlighted, an up action (4) moves the selection off
                // it.
                if (!canContinue && this.screen.selected == n) {
                    this.screen.handleKey(0, 4);
                }
                break;
            }
        }

        this.state = 6;
        Sound.reset();
    }

    public final void openExitMenu(boolean allowRetry) {
        this.screen = this.findScreen((byte) 16);
        // Items are rebuilt on every call: retry (49) only when allowed, then restart (50),
        // continue (35) and quit (28).
        this.screen.items.removeAllElements();
        if (allowRetry) {
            this.screen.add(new MenuItem((byte) 0, 49));
        }

        this.screen.add(new MenuItem((byte) 0, 50));
        this.screen.add(new MenuItem((byte) 0, 35));
        MenuItem quitItem = new MenuItem((byte) 0, 28);
        // Quit confirmation: accept goes to the title menu and disposes the session through
        // command 3; cancel returns to this menu.
        quitItem.target = this.buildConfirmScreen(0, 0, 128, 160, -1, 15, this.findScreen((byte) 2), this.screen);
        quitItem.target.leftSoftKey.command = 3;
        this.screen.add(quitItem);
        this.screen.layout();
        this.state = 6;
    }

    public final boolean meetsRequirements() {
        // The auto-win code passes every check.
        if (autoWin) {
            return true;
        }

        boolean met = true;
        // A goal counts only when positive, and player 0 is checked. With itemGoal1 of 3 and
        // itemCount1 of 2 the result is false.
        if (this.session.itemGoal1 > 0 && this.session.players[0].itemCount1 < this.session.itemGoal1) {
            met = false;
        }

        if (this.session.itemGoal2 > 0 && this.session.players[0].itemCount2 < this.session.itemGoal2) {
            met = false;
        }

        if (this.session.itemGoal3 > 0 && this.session.players[0].itemCount3 < this.session.itemGoal3) {
            met = false;
        }

        if (this.session.statGoal1 > 0 && this.session.players[0].stat1 < this.session.statGoal1) {
            met = false;
        }

        if (this.session.statGoal2 > 0 && this.session.players[0].stat2 < this.session.statGoal2) {
            met = false;
        }

        if (this.session.statGoal3 > 0 && this.session.players[0].stat3 < this.session.statGoal3) {
            met = false;
        }

        if (this.session.statGoal4 > 0 && this.session.players[0].stat4 < this.session.statGoal4) {
            met = false;
        }

        if (this.session.statGoal5 > 0 && this.session.players[0].stat5 < this.session.statGoal5) {
            met = false;
        }

        if (this.session.scoreGoal > 0 && this.session.players[0].score() < this.session.scoreGoal) {
            met = false;
        }

        // An unmet special goal fails at once, whatever the other checks gave.
        if (this.session.specialGoal && !this.session.players[0].specialDone) {
            return false;
        }

        return met;
    }

    public final void openStatsScreen() {
        this.screen = this.findScreen((byte) 11);
        this.screen.items.removeAllElements();
        MenuItem row = new MenuItem((byte) 1, strings[58]);
        row.align = 0;
        this.screen.add(row);
        // Type-6 rows draw a white (0xffffff) separator 114 pixels wide.
        row = new MenuItem((byte) 6, Integer.valueOf("ffffff", 16));
        row.width = 114;
        this.screen.add(row);
        // Images 129 to 131 label the three item counts.
        this.screen.add(newImageItem(129, new StringBuffer().append("").append(this.session.players[0].itemCount1).toString(), 114));
        this.screen.add(newImageItem(130, new StringBuffer().append("").append(this.session.players[0].itemCount2).toString(), 114));
        this.screen.add(newImageItem(131, new StringBuffer().append("").append(this.session.players[0].itemCount3).toString(), 114));
        row = new MenuItem((byte) 6, Integer.valueOf("ffffff", 16));
        row.width = 114;
        this.screen.add(row);
        // stat3 is not listed here, though meetsRequirements checks it.
        this.screen.add(newTextItem(new StringBuffer().append(strings[51]).append(":|").append(this.session.players[0].stat1).toString(), 114, Integer.MAX_VALUE, 0));
        this.screen.add(newTextItem(new StringBuffer().append(strings[52]).append(":|").append(this.session.players[0].stat2).toString(), 114, Integer.MAX_VALUE, 0));
        this.screen.add(newTextItem(new StringBuffer().append(strings[54]).append(":|").append(this.session.players[0].stat4).toString(), 114, Integer.MAX_VALUE, 0));
        this.screen.add(newTextItem(new StringBuffer().append(strings[55]).append(":|").append(this.session.players[0].stat5).toString(), 114, Integer.MAX_VALUE, 0));
        row = new MenuItem((byte) 6, Integer.valueOf("ffffff", 16));
        row.width = 114;
        this.screen.add(row);
        this.screen.add(newTextItem(new StringBuffer().append(strings[59]).append(":").toString(), 114, Integer.MAX_VALUE, 0));
        this.screen.add(newTextItem(String.valueOf(this.session.players[0].score()), 114, Integer.MAX_VALUE, 0));
        int total;
        // Only menu mode 1 adds a total over all slots.
        if (this.menuMode == 1) {
            total = 0;

            // total over all slots, counting the current result if it beats the stored one
            for (int slot = 0; slot < slotScores.length; ++slot) {
                // With stored scores 100, 50 and 0, slot 1 selected and a current score of 80, the
                // total is 100 + 80 + 0 = 180. A current score of 40 gives 150.
                if (slot == this.selectedSlot && this.session.players[0].score() > slotScores[slot]) {
                    total += this.session.players[0].score();
                } else {
                    total += slotScores[slot];
                }
            }

            this.screen.add(newTextItem(new StringBuffer().append(strings[57]).append(":").toString(), 114, Integer.MAX_VALUE, 0));
            this.screen.add(newTextItem(String.valueOf(total), 114, Integer.MAX_VALUE, 0));
        }

        this.screen.scrollOffset = 0;
        this.screen.layout();
        this.state = 6;
    }

    private static boolean recordExists(int kind) {
        try {
            // Opening with create set to true makes an empty store if none exists; the result is
            // true only if it holds a record.
            RecordStore store = RecordStore.openRecordStore(recordStoreNames[kind], true);
            boolean exists = store.getNumRecords() > 0;
            store.closeRecordStore();
            return exists;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static MenuItem newImageItem(int imageIndex, String label, int width) {
        // Type 5 draws the image with the label beside it.
        MenuItem item = new MenuItem((byte) 5, images[imageIndex]);
        item.setLabel(label);
        item.align = 0;
        item.width = width;
        return item;
    }

    // "left|right" is turned into left, a 0xB0 marker, the gap width as a char, then right
    private static MenuItem newTextItem(String text, int lineWidth, int maxGap, int font) {
        int split;
        // Splits only at the first bar, and only if it is not the first character.
        if ((split = text.indexOf(124)) > 0) {
            String left = text.substring(0, split);
            String right = text.substring(split + 1, text.length());
            int gap;
            // gap = lineWidth - left width - right width, clamped to between 1 and maxGap. With
            // width 114, a 40-pixel left and a 20-pixel right, it is 54.
            if ((gap = lineWidth - FontRenderer.stringWidth(font, left) - FontRenderer.stringWidth(font, right)) > maxGap) {
                gap = maxGap;
            }

            if (gap < 1) {
                gap = 1;
            }

            // The gap is stored as a single char after the marker, so it must fit in 16 bits.
            text = new StringBuffer().append(left).append('\u00b0').append((char) gap).append(right).toString();
        }

        MenuItem item = new MenuItem((byte) 1, text);
        item.setFont(font);
        return item;
    }

    private Main midlet;
    /**
     * Set by run() and used by the static repaint and spinner helpers.
     */
    private static GameCanvas instance;
    public static Thread thread;
    private static Graphics graphics;
    private GameSession session;
    /**
     * The five slot arrays are parallel and share one length, indexed by slot. Slots with a
     * negative id are skipped by the list, hasAnySlot and beginSession.
     */
    private static byte[] slotIds;
    /**
     * 1 marks a cleared slot, counted by hasAnySlot; 0 marks one still to play, chosen by
     * beginSession.
     */
    public static byte[] slotFlags;
    public static int[] slotScores;
    /**
     * Starts at -1 for every slot; one code sets every entry to 1.
     */
    public static byte[] slotStates;
    public static int[] slotCoins;
    public static boolean allCleared;
    public int selectedSlot;
    public boolean newGame;
    /**
     * Copied from slotIds for the chosen slot; 0 for a fresh game.
     */
    public static int slotLevel;
    public static boolean sessionStarted;
    public boolean canProceed;
    private int[][] keyQueue;
    /**
     * Static, so it is shared by all instances, while the two buffers it indexes belong to the
     * canvas.
     */
    private static int keyQueueSize;
    Screen screen;
    private Screen savedScreen;
    private Screen returnScreen;
    private Vector screens;
    /**
     * A type's position here selects its table in slotDescriptions; there are 12 entries, so
     * loadStrings reads 12 tables.
     */
    private static int[] slotTypeIds = new int[]{0, 1, 2, 3, 5, 14, 4, 6, 8, 7, 9, 13};
    private MenuItem soundItem;
    private MenuItem vibrationItem;
    public static MenuItem softKeyLeft;
    private MenuItem backItem;
    private MenuItem backIcon;
    /**
     * Values -1 to 5 are the startup splash steps; 6 shows menus, 7 is gameplay, 8 is waiting, and
     * 9 builds a session on the next frame.
     */
    private byte state;
    private boolean exitRequested;
    private boolean pendingRestore;
    private boolean pausedInGame;
    /**
     * beginSession sets 1. The value controls retry, the slot list and the total on the stats
     * screen.
     */
    public byte menuMode;
    private Screen waitScreen;
    /**
     * While set, paint shows only the wait screen; it brackets the record saves.
     */
    public static boolean suspendPaint;
    public static int frameCount;
    /**
     * Filled from /i in stream order; indexes 120 to 131 are frame tiles and stats icons.
     */
    public static Image[] images = new Image[163];
    private StringBuffer cheatInput;
    private boolean cheatArmed;
    private static boolean cheatUnlocked = false;
    public static boolean autoWin = false;
    /**
     * 20 fps gives the 50 ms menu frame budget.
     */
    private static int frameRate = 20;
    private static boolean soundEffects;
    protected static boolean vibrationOn;
    /**
     * Selects the /l string resource and is stored in record 0.
     */
    private static byte languageIndex = 0;
    public static String[] strings;
    private static String aboutText;
    private static String titleText;
    private static String[] slotNames;
    private static String[][] slotDescriptions;
    /**
     * Set by updateSpinner from the sign of its argument; paint draws the spinner only while it is
     * true.
     */
    private static boolean showSpinner;
    private static long lastAnimTime = 0L;
    private static int spinnerFrame = 0;
    private static final String debugSuffix;
    /**
     * Swapped with keyQueue each frame in runLoop; it holds the events being processed.
     */
    private static int[][] keyQueueSpare;
    /**
     * Indexed by record kind: 0 for settings, 1 for slot progress, 2 for session state.
     */
    private static final String[] recordStoreNames = new String[]{"CTD_COMMON", "CTD_SLOT_GAME_STATUS", "CTD_SLOT_LEVEL_STATUS"};

    static {
        // Vibration defaults to on until record 0 is loaded.
        vibrationOn = true;
        debugSuffix = new StringBuffer().append("~||Sa_X660 17-09-2009 15:18".toUpperCase()).append("|Sam Example".toUpperCase()).append("|EXAMPLE CORP").toString();
        // Same size as keyQueue, so either buffer can hold every event queueKey accepts.
        keyQueueSpare = new int[30][2];
    }
}
