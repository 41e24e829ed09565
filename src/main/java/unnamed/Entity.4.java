package unnamed;

public final class Entity implements EventSink {

    int type;
    int owner;
    int flags;
    int posX;
    int posY;
    int timer;
    int state;
    byte[] attrs;
    short[] stats;
    int[] params;
    private short lastTarget = -1;
    private short nextIndex = -1;
    Entity target;
    public static int selectedIndex;
    int typeIndex, mapX, mapY;
    private static int[] animTable2;
    private static byte[] directionTable;
    private static byte[] codesA, durationsB, altSpriteData;
    private static byte[][] directionTable2;
    private static short[][] cursorSheet;
    public static boolean enabled;

    static {
        animTable2 = new int[]{23, 4, 4, 23, 4, 4, 4};
        directionTable = new byte[]{21, 22};
    }

    public final void updateMenu(boolean active) {
        switch (type) {
            case 2: {
                this.setVisible(active);
                return;
            }
            case 9: {
                int i;
                if (active) {
                    int kind = this.attrs[2];
                    int statusBits = this.stats[5];
                    Object label = null;
                    // Kinds 2, 3 and any unlisted value leave label null, and that null is what
                    // gets passed to showLabel.
                    switch (kind) {
                        case 0: {
                            label = GameUtil.loadLabel(250, null);
                            break;
                        }
                        case 1: {
                            label = GameUtil.loadLabel(251, null);
                            break;
                        }
                        case 4: {
                            label = GameUtil.loadLabel(260, null);
                            break;
                        }
                        case 5: {
                            label = GameUtil.loadLabel(255, null);
                            break;
                        }
                        case 6: {
                            label = GameUtil.loadLabel(254, null);
                            break;
                        }
                        case 7: {
                            label = GameUtil.loadLabel(261, null);
                            break;
                        }
                        case 8: {
                            label = GameUtil.loadLabel(251, null);
                            break;
                        }
                        case 9: {
                            label = GameUtil.loadLabel(253, null);
                            break;
                        }
                    }

                    i = 0;
                    // A state of 5 with counters[5] at 0 or below does not stop here; it falls
                    // through to the status-bit check below.
                    if (this.state == 5 && GameRenderer.counters[5] > 0) {
                        if ((GameRenderer.player2.params[10] & 0x8000000) != 0) {
                            GameRenderer.showLabel(((PackedString) label), 134217728);
                            i = 1;
                        }
                    } else if ((statusBits & 1) != 0 || (statusBits & 64) != 0) {
                        if (this.hasSpecialAbility()) {
                            i = 1;
                            GameRenderer.showLabel(((PackedString) label), 33554432);
                        }
                    }

                    // The third label is tried only when neither earlier branch showed one, and
                    // never in states 5 or 12.
                    if (i == 0) {
                        if (this.state != 5) {
                            if (this.state != 12) {
                                // Shown when stats[6] is below half of stats[9]; for example
                                // stats[9] = 100 gives a threshold of 50.
                                if (this.stats[6] < this.stats[9] >> 1) {
                                    if (GameRenderer.counters[2] > 0) {
                                        if ((GameRenderer.player2.params[10] & 0x4000000) != 0) {
                                            GameRenderer.showLabel(((PackedString) label), 67108864);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // When active, this case leaves through the break, so the clearing call below
                    // runs only when inactive.
                    break;
                }

                GameRenderer.queueCommand(-1, 0);
                return;
            }
            case 12: {
                if (active) {
                    if (this.state != 13) {
                        // The mask is one bit chosen by hitRect; a hitRect value of 3 gives 1 << 3
                        // = 8. State 13 uses the fixed 1024 instead.
                        GameRenderer.showLabel(this.getProjectileSprite(), 1 << GameRenderer.hitRect[GameRenderer.selectedIndex]);
                    } else {
                        GameRenderer.showLabel(this.getProjectileSprite(), 1024);
                    }

                    return;
                }

                GameRenderer.queueCommand(-1, 0);
                return;
            }
            case 19: {
                if (active) {
                    GameRenderer.queueCommand(GameRenderer.frameIds[this.attrs[0]], 65536);
                    return;
                }

                GameRenderer.queueCommand(-1, 0);
                return;
            }
            case 31: {
                if (active) {
                    GameRenderer.queueCommand(343, 8192);
                    return;
                }

                GameRenderer.queueCommand(-1, 0);
                return;
            }
            case 32: {
                if (active) {
                    GameRenderer.queueCommand(346, 512);
                    return;
                }

                GameRenderer.queueCommand(-1, 0);
                return;
            }
            case 33: {
                Entity.playToggleSound(active);
                return;
            }
            case 34: {
                if (active) {
                    // States 5, 6 and 7 queue with mask 256 unconditionally; other states need bit
                    // 4096 of params[10] and use 4096 as the mask. attrs[2] values other than 0 or
                    // 1 queue nothing.
                    if (this.state != 5 && this.state != 6 && this.state != 7) {
                        if ((GameRenderer.player2.params[10] & 4096) != 0) {
                            if (this.attrs[2] == 0) {
                                GameRenderer.queueCommand(349, 4096);
                            } else if (this.attrs[2] == 1) {
                                GameRenderer.queueCommand(350, 4096);
                            }
                        }
                    } else if (this.attrs[2] == 0) {
                        GameRenderer.queueCommand(349, 256);
                    } else if (this.attrs[2] == 1) {
                        GameRenderer.queueCommand(350, 256);
                    }

                    return;
                }

                GameRenderer.queueCommand(-1, 0);
                return;
            }
            case 35: {
                if (active) {
                    if (this.attrs[2] != 2) {
                        GameRenderer.queueCommand(345, 128);
                    } else {
                        // The 249 command replaces 345 only when attrs[2] is 2 and the target is
                        // visible.
                        if (this.canSeeTarget()) {
                            GameRenderer.queueCommand(249, 67108864);
                        } else {
                            GameRenderer.queueCommand(345, 128);
                        }
                    }

                    return;
                }

                GameRenderer.queueCommand(-1, 0);
                return;
            }
            // This type clears the command whatever the value of active.
            case 38: {
                GameRenderer.queueCommand(-1, 0);
                return;
            }
            case 40: {
                if (active) {
                    GameRenderer.queueCommand(348, 128);
                    return;
                }

                GameRenderer.queueCommand(-1, 0);
                return;
            }
            case 51: {
                if (active) {
                    GameRenderer.queueCommand(347, 128);
                    return;
                }

                GameRenderer.queueCommand(-1, 0);
                return;
            }
        }
    }

    public final int[] getImagePixels() {
        // The mask 152 covers bits 8, 16 and 128; any of them hides the entity from this lookup.
        if ((flags & 152) != 0) {
            return null;
        }

        switch (type) {
            case 0:
            case 9:
            case 12: {
                // The 12x12 box is centred on the position: posX - 6 to posX + 6.
                return GameRenderer.extractPixels(GameRenderer.recentKeyIndex, posX - 6, posY - 6, 12, 12);
            }
            case 2: {
                // Each direction row holds four entries per state; state 2 reads index (2 << 2) +
                // 3 = 11. A negative entry means no frame.
                byte frame = directionTable2[attrs[3]][(state << 2) + 3];
                if (frame < 0) {
                    return null;
                }

                return computePosition(typeIndex, frame, 0, posX, posY);
            }
            case 31: {
                return getSearchRect();
            }
            case 32: {
                return getPosition();
            }
            case 33: {
                Sprite sprite = GameRenderer.sprites[typeIndex];
                // The & 255 turns the signed byte into a frame number from 0 to 255.
                return computePosition(typeIndex, (sprite.frameData[sprite.frameOffsets[mapX] + mapY]) & 255, flags & 7, posX, posY);
            }
            case 34: {
                return getPosition();
            }
            case 35: {
                return getHitBox();
            }
            case 40: {
                // In state 5 this returns null, while getFallbackPixels returns computePath for
                // type 40 in any state.
                if (state != 5) {
                    return computePath();
                }

                return null;
            }
            default: {
                return getFallbackPixels();
            }
        }
    }

    public final int[] getFallbackPixels() {
        if ((flags & 152) != 0) {
            return null;
        }

        switch (type) {
            case 0: {
                return GameRenderer.extractPixels(GameRenderer.recentKeyIndex, posX - 4, posY - 4, 8, 8);
            }
            case 2: {
                if (attrs[1] == 8 || attrs[1] == 10 || attrs[1] == 12) {
                    return null;
                }

                if ((flags & 128) != 0) {
                    return null;
                }

                // This reads slot 2 of the state's four entries, where getImagePixels reads slot
                // 3.
                byte frame = directionTable2[attrs[3]][(state << 2) + 2];
                if (frame < 0) {
                    return null;
                }

                // For attrs[1] == 6 only state 0 has a shape.
                if (attrs[1] == 6) {
                    if (state != 0) {
                        return null;
                    }
                }

                return computePosition(typeIndex, frame, 0, posX, posY);
            }
            case 34: {
                return getVisionArea();
            }
            case 36: {
                Sprite sprite = GameRenderer.sprites[typeIndex];
                return computePosition(typeIndex, (sprite.frameData[sprite.frameOffsets[mapX] + mapY]) & 255, flags & 7, posX, posY);
            }
            case 38: {
                Sprite sprite = GameRenderer.sprites[typeIndex];
                return computePosition(typeIndex, (sprite.frameData[sprite.frameOffsets[mapX] + mapY]) & 255, flags & 7, posX, posY);
            }
            case 40: {
                return computePath();
            }
            case 41:
            case 51: {
                return getPosition();
            }
            default: {
                return null;
            }
        }
    }

    public final int[] getBoundsPixels() {
        switch (type) {
            case 2: {
                return GameRenderer.extractPixels(GameRenderer.recentKeyIndex, posX - 50, posY - 50, 100, 100);
            }
            case 3:
            case 15:
            case 16: {
                return computePosition(typeIndex, mapX, flags & 7, posX, posY);
            }
            // The default only catches types that are not listed, so the cases placed after it
            // still go to getPosition.
            default: {
                return GameRenderer.extractPixels(GameRenderer.recentKeyIndex, posX - 50, posY - 50, 100, 100);
            }
            case 0:
            case 9:
            case 12:
            case 31:
            case 32:
            case 33:
            case 34: {
                return getPosition();
            }
        }
    }

    // Returns the draw priority (0, 1 or 2) and mirrors the high priority onto the cursor.
    private int getPriority() {
        int priority = 1;
        // The cursor priority is cleared on every call, so it stays 2 only when this entity itself
        // returns 2; every other path leaves it at 0.
        GameRenderer.cursor.priority = 0;
        switch (type) {
            case 2: {
                if (this.attrs[3] == 7
                        || this.attrs[3] == 10
                        || this.attrs[3] == 14
                        || this.attrs[3] == 15
                        || this.attrs[3] == 16
                        || this.attrs[3] == 17
                        || this.attrs[3] == 18
                        || this.attrs[3] == 20
                        || this.attrs[3] == 21
                        || this.attrs[3] == 13
                        || this.attrs[3] == 11) {
                    priority = 2;
                    GameRenderer.cursor.priority = 2;
                } else {
                    if (this.attrs[3] != 5) {
                        break;
                    }

                    // For attrs[3] == 5 the priority depends on state: state 0 gives 2, state 1
                    // gives 0, and any other state keeps the default 1.
                    if (this.state == 0) {
                        priority = 2;
                        GameRenderer.cursor.priority = 2;
                        return priority;
                    }

                    if (this.state == 1) {
                        priority = 0;
                    }
                }

                break;
            }
            case 9: {
                priority = 1;
                break;
            }
            case 12: {
                priority = 1;
                break;
            }
            case 19: {
                // Only attrs[0] values 35, 33, 32 and 22 reach priority 2; every other value
                // returns 1 without touching the cursor.
                if (this.attrs[0] != 35) {
                    if (this.attrs[0] != 33) {
                        if (this.attrs[0] != 32) {
                            if (this.attrs[0] != 22) {
                                priority = 1;
                                return priority;
                            }
                        }
                    }
                }

                priority = 2;
                GameRenderer.cursor.priority = 2;
                break;
            }
            case 31:
            case 32:
            case 33:
            case 35:
            case 36: {
                priority = 0;
                break;
            }
            case 38: {
                return 0;
            }
            default: {
                break;
            }
        }

        return priority;
    }

    private int[] getHoverPixels() {
        // Mask 24 checks only bits 8 and 16, so bit 128 does not hide an entity from hover the way
        // it does in getImagePixels.
        if ((flags & 24) != 0) {
            return null;
        }

        switch (type) {
            case 9:
            case 12: {
                return GameRenderer.extractPixels(GameRenderer.recentKeyIndex, posX - 6, posY - 6, 12, 12);
            }
            case 19: {
                Sprite sprite = GameRenderer.sprites[typeIndex];
                if (attrs[0] == 35) {
                    // For attrs[0] == 35 the 20x20 box sits 107 units above the position instead
                    // of using the sprite frame.
                    return GameRenderer.extractPixels(GameRenderer.recentKeyIndex, posX - 10, posY - 107, 20, 20);
                }

                return computePosition(typeIndex, sprite.frameAt(mapX, mapY), 0, posX, posY);
            }
            case 2: {
                Sprite sprite = GameRenderer.sprites[typeIndex];
                // For attrs[1] == 7 only attrs[2] values 3 (strip left of posX) and 1 (strip right
                // of posX) have a hover area; the rest return null.
                if (attrs[1] == 7) {
                    if (attrs[2] == 3) {
                        return GameRenderer.extractPixels(GameRenderer.recentKeyIndex, posX - 14, posY - 60, 8, 24);
                    }

                    if (attrs[2] == 1) {
                        return GameRenderer.extractPixels(GameRenderer.recentKeyIndex, posX + 10, posY - 60, 8, 24);
                    }

                    return null;
                }

                // The combination attrs[1] == 13 with attrs[3] == 16 uses the 66x44 box starting
                // at posY, below the position.
                if (attrs[1] != 13
                        || attrs[3] != 16) {
                    if (attrs[1] != 5
                            && attrs[1] != 2
                            && attrs[1] != 4) {
                        // getPriority also writes GameRenderer.cursor.priority (reset to 0, set to
                        // 2 for high-priority entities), so this hover lookup changes cursor state
                        // as a side effect.
                        if (this.getPriority() == 1) {
                            return getFallbackPixels();
                        }

                        return computePosition(typeIndex, sprite.frameAt(mapX, mapY), 0, posX, posY);
                    }

                    return computePosition(typeIndex, sprite.frameAt(mapX, mapY), 0, posX, posY);
                }

                return GameRenderer.extractPixels(GameRenderer.recentKeyIndex, posX - 33, posY, 66, 44);
            }
            case 31: {
                return getSearchRect();
            }
            case 32:
            case 41: {
                return getPosition();
            }
            case 34: {
                return getVisionArea();
            }
            case 35: {
                return GameRenderer.extractPixels(GameRenderer.recentKeyIndex, posX - 20, posY - 20, 40, 40);
            }
            case 40: {
                return getPosition();
            }
            case 51: {
                return GameRenderer.extractPixels(GameRenderer.recentKeyIndex, posX - 40, posY - 40, 80, 80);
            }
            default: {
                return getPosition();
            }
        }
    }
}
