package unnamed;

/**
 * Entity holds per-entity state in the attrs, bounds and params arrays, whose meaning depends on
 * type. renderType0 draws an entity according to type.
 */
public final class Entity implements EventSink {
    int type;
    int id;
    int flags;
    int posX;
    int posY;
    int attributes;
    int state;
    private int timer;
    byte[] attrs;
    short[] bounds;
    int[] params;
    private int[] extraParams;
    private short timeSinceLastDirectPathInput = -1;
    private short timeSinceActionPress = -1;
    int typeIndex;
    int mapX;
    int mapY;
    private static int[] actionTable = {49, 1, 4, 4, 4, 47, 48, 4, 35, 4};
    private static int[] nextStateTable = {-1, 0, 0, 2, 1, -1, -1, 2, -1, 0};
    private static int[] flagTable = {0, 0, 1, 1, 1, 0, 0, 0, 0, 0};
    private static int[] facingOffsets = {0, -1, 0, -1, -1, -1, -1};
    private static int[] shadowLevels = {0, 0, 0, 0, 0, 0, 0};
    private static byte[] directionTable = {21, 22};
    private static int[][] animTable;
    private static int[] levelIndex;
    private static byte[] animSteps;
    private static byte[][] bossCreature;
    private static byte[] byteSequence;
    private static int[] itemSpriteIds;
    private static int[] counters;

    final void renderType0(Canvas canvas) {
        // Every position below is drawn with GameRenderer.rect1 and rect2 subtracted from world
        // coordinates. A break out of the switch draws nothing further, just like a return.
        if ((this.flags & 0x10) != 0) {
            return;
        }
        switch (this.type) {
            case 0: {
                Sprite shadow = GameRenderer.sprites[70];
                Sprite.setCanvas(canvas);
                shadow.drawFrame(1, this.posX - GameRenderer.rect1, this.posY - GameRenderer.rect2, 0);
                if (GameRenderer.gameState == 3) {
                    GameRenderer.sprites[11].drawAnimFrame(10, GameRenderer.bFlag % 4, this.posX - GameRenderer.rect1, this.posY - GameRenderer.rect2, 0);
                    return;
                }
                // When bFlag % 3 is 0 the switch is left after the shadow, and the body, beam and
                // overlay are all skipped for that frame.
                if (GameRenderer.gameState == 4 && GameRenderer.bFlag % 3 <= 0) {
                    break;
                }
                // Only one of the two drawCurrentFrame calls runs. With attrs[0] == 2 the body
                // goes under the beam; otherwise it is drawn over it.
                if (this.attrs[0] == 2) {
                    drawCurrentFrame(canvas);
                }
                int effect = this.params[2];
                if (this.state == 6 && (effect == 19 || effect == 11)) {
                    int frame = GameRenderer.sprites[this.typeIndex].getOpaque(this.mapX, this.mapY);
                    int[] pos = GameRenderer.sprites[this.typeIndex].getPos(frame, this.posX, this.posY);
                    // Beam endpoints are passed to drawBeam in 64ths of a pixel, so a point at
                    // pixel 10 becomes 640. params[4] and params[5] are scaled the same way and
                    // therefore hold whole pixels.
                    int targetX = pos[0] << 6;
                    int targetY = pos[1] << 6;
                    int sourceX = this.params[4] << 6;
                    int sourceY = this.params[5] << 6;
                    int width = this.params[3];
                    if ((GameRenderer.flagMask & 1) != 0) {
                        GameRenderer.prepareEffect(canvas);
                    }
                    if (effect == 11) {
                        // flashPending is cleared after every pass here. A pending flash can
                        // therefore hide the beam for at most one frame, and only when bFlag % 5
                        // is 0 or 1.
                        if (!GameRenderer.flashPending || GameRenderer.bFlag % 5 >= 2) {
                            GameRenderer.drawBeam(canvas, sourceX, sourceY, targetX, targetY, width, width, 224);
                        }
                        GameRenderer.flashPending = false;
                    } else {
                        GameRenderer.drawBeam(canvas, sourceX, sourceY, targetX, targetY, width, width, 218);
                    }
                }
                if (this.attrs[0] != 2) {
                    drawCurrentFrame(canvas);
                }
                // Integer.MIN_VALUE in params[15] means there is no overlay animation to draw.
                if ((GameRenderer.gameState == 1 || GameRenderer.gameState == 2) && this.params[15] != Integer.MIN_VALUE
                        && (this.state == 3 || this.state == 4 || this.state == 5 || this.state == 6 || this.state == 2 || this.state == 0)) {
                    Sprite effects = GameRenderer.sprites[0];
                    int frame = GameRenderer.sprites[this.typeIndex].getOpaque(this.mapX, this.mapY);
                    int[] pos = GameRenderer.sprites[this.typeIndex].getPos(frame, this.posX, this.posY);
                    effects.drawAnimFrame(this.params[15], this.params[16], pos[0] - GameRenderer.rect1, pos[1] - GameRenderer.rect2, 0);
                }
                return;
            }
            case 2: {
                // params[2] is kept in 64ths of a pixel, so 320 becomes a 5 px lift. The same >> 6
                // scale applies to params[3..5] below.
                int lift = this.params[2] >> 6;
                if (this.attrs[1] == 7 && this.state == 6 && (this.timer & 1) == 0) {
                    Sprite effects = GameRenderer.sprites[0];
                    Sprite.setCanvas(canvas);
                    if (this.attrs[1] == 7 && this.attrs[2] == 3) {
                        effects.drawFrame(230, this.posX - 14 - GameRenderer.rect1, this.posY - 55 - GameRenderer.rect2, 0);
                    } else if (this.attrs[1] == 7 && this.attrs[2] == 1) {
                        effects.drawFrame(230, this.posX + 14 - GameRenderer.rect1, this.posY - 55 - GameRenderer.rect2, 0);
                    }
                    // On even ticks a non-zero timer shows a fixed frame chosen by attrs[2]. A
                    // zero timer falls through to the normal drawing below.
                    if (this.timer != 0) {
                        GameRenderer.sprites[this.typeIndex].drawAnimFrame(0 + this.attrs[2], 0, this.posX - GameRenderer.rect1, this.posY - GameRenderer.rect2, 0);
                        return;
                    }
                }
                if (lift > 0) {
                    // posY is moved only for this draw and must be put back before returning.
                    // drawCurrentFrame reads it, and any other path that leaves it changed would
                    // shift the entity for good.
                    int savedY = this.posY;
                    this.posY -= lift;
                    int speedX = Math.abs(this.params[3] >> 6);
                    int speedY = Math.abs(this.params[4] >> 6);
                    int speedZ = Math.abs(this.params[5] >> 6);
                    // Precedence makes this (max(...) * attrs[7]) >> 7, not a shift of attrs[7]
                    // alone. For example, attrs[6] = 20 with speeds 2, 3 and 5 gives max(0, 10) *
                    // 64 >> 7 = 5 px of bounce. A faster entity bounces less, down to zero.
                    int bounce = Math.max(0, this.attrs[6] - speedX - speedY - speedZ) * this.attrs[7] >> 7;
                    this.posY += bounce;
                    drawCurrentFrame(canvas);
                    if (this.attrs[1] == 5) {
                        // Adding back the lift leaves posY at ground plus bounce. The shadow then
                        // subtracts bounce again, so it sits at the real ground point while the
                        // body is raised.
                        this.posY += lift;
                        GameRenderer.sprites[70].drawFrame(1, this.posX - GameRenderer.rect1, this.posY - GameRenderer.rect2 - bounce, 0);
                    } else if (this.attrs[1] == 2) {
                        this.posY += lift;
                        GameRenderer.sprites[70].drawFrame(4, this.posX - GameRenderer.rect1, this.posY - GameRenderer.rect2 + 26, 0);
                    }
                    this.posY = savedY;
                    return;
                }
                if (this.attrs[1] == 8) {
                    if (this.state == 0) {
                        drawCurrentFrame(canvas);
                        // The triangle runs from 60 px above the entity with id bounds[10] to the
                        // three points in params[13..16].
                        Entity source = GameRenderer.findEntityById(this.bounds[10]);
                        GameRenderer.drawTriangle(canvas, 419249754, source.posX - GameRenderer.rect1, source.posY - GameRenderer.rect2 - 60, this.params[13] - GameRenderer.rect1,
                                this.params[14] - GameRenderer.rect2, this.params[15] - GameRenderer.rect1, this.params[16] - GameRenderer.rect2);
                        return;
                    }
                    // Outside state 0, this entity is drawn only on even ticks during the last 30
                    // of timer relative to bounds[1], and nothing is drawn otherwise.
                    if ((this.state == 6 || this.state == 2 || this.state == 4) && this.timer > this.bounds[1] - 30 && this.timer % 2 == 0) {
                        drawCurrentFrame(canvas);
                        Entity source = GameRenderer.findEntityById(this.bounds[10]);
                        GameRenderer.drawTriangle(canvas, 419249754, source.posX - GameRenderer.rect1, source.posY - GameRenderer.rect2 - 60, this.params[13] - GameRenderer.rect1,
                                this.params[14] - GameRenderer.rect2, this.params[15] - GameRenderer.rect1, this.params[16] - GameRenderer.rect2);
                        return;
                    }
                } else {
                    drawCurrentFrame(canvas);
                }
                return;
            }
            case 3:
            case 16:
                // Without sprite flag 0x1000 these types draw nothing. The low 3 bits of flags are
                // passed as the frame transform.
                if ((GameRenderer.sprites[this.typeIndex].flags & 0x1000) != 0) {
                    GameRenderer.sprites[this.typeIndex].drawFrame(this.mapX, this.posX - GameRenderer.rect1, this.posY - GameRenderer.rect2, this.flags & 7);
                    return;
                }
                break;
            case 5:
                drawCurrentFrame(canvas);
                return;
            case 7:
                return;
            case 9: {
                // health bar above the entity
                if (this.attrs[2] != 8 && !GameRenderer.busy && (this.bounds[5] & 8) != 0) {
                    int barX = this.posX - 14 - GameRenderer.rect1;
                    int barY = this.posY - 65 - GameRenderer.rect2;
                    // The bar is 28 px at bounds[6] == bounds[9]. For example, 15 of 60 gives 7
                    // px. 1 of 60 would round to 0, so it is forced to 1 px to keep any non-zero
                    // value visible.
                    int barWidth = this.bounds[6] * 28 / this.bounds[9];
                    if (this.bounds[6] > 0 && barWidth == 0) {
                        barWidth = 1;
                    }
                    Sprite barSprite = GameRenderer.sprites[7];
                    Sprite.setCanvas(canvas);
                    barSprite.drawFrame(0, barX, barY, 0);
                    // The wider bounds[16] strip is filled first and the bounds[6] strip is drawn
                    // over it. Only the difference stays visible in the first colour.
                    if (this.bounds[6] < this.bounds[16]) {
                        int lostWidth = this.bounds[16] * 28 / this.bounds[9];
                        canvas.setColor(16711680);
                        canvas.fillRect(barX, barY + 1, lostWidth, 3);
                    }
                    canvas.setColor(65280);
                    canvas.fillRect(barX, barY + 1, barWidth, 3);
                }
                Sprite shadow = GameRenderer.sprites[70];
                Sprite.setCanvas(canvas);
                shadow.drawFrame(1, this.posX - GameRenderer.rect1, this.posY - GameRenderer.rect2, 0);
                byte look = this.attrs[3];
                Sprite body = GameRenderer.sprites[this.typeIndex];
                // The sprite is shared through GameRenderer.sprites, so the override and palette
                // must be reset after drawing. Otherwise they would leak into every other entity
                // using the same sprite. attrs[3] must index the 10-entry tables.
                body.colorOverride = nextStateTable[look];
                body.setPaletteIndex(flagTable[look]);
                drawCurrentFrame(canvas);
                body.colorOverride = -1;
                body.setPaletteIndex(0);
                if (this.attrs[0] != 3 && (this.state == 1 || this.state == 2)) {
                    int marker = -1;
                    byte hint = this.attrs[6];
                    if (GameRenderer.findTriggerValue(0, this.id) >= 0) {
                        marker = 1;
                    } else if (hint != 0 && GameRenderer.options[2] != 1 && GameRenderer.getLayoutX(GameRenderer.layoutIndex) != Integer.MIN_VALUE) {
                        marker = 1;
                    }
                    if (marker != -1) {
                        GameRenderer.sprites[3].drawFrame(1, this.posX - GameRenderer.rect1, this.posY - GameRenderer.rect2 - 64, 0);
                    }
                }
                if (this.state == 12) {
                    int anim;
                    int animFrame;
                    // Below 43, anim 115 loops over 4 frames. From 43 on, anim 116 plays once,
                    // with 45 giving frame 2. A negative bounds[14] gives a negative frame, which
                    // is skipped.
                    if (this.bounds[14] < 43) {
                        anim = 115;
                        animFrame = this.bounds[14] % 4;
                    } else {
                        anim = 116;
                        animFrame = this.bounds[14] - 43;
                    }
                    if (animFrame >= 0) {
                        GameRenderer.sprites[0].drawAnimFrame(anim, animFrame, this.posX - GameRenderer.rect1, this.posY - GameRenderer.rect2, 0);
                    }
                }
                return;
            }
            case 10:
                return;
            case 11: {
                // The whole draw is raised by params[7] / 64 px and lowered again after the inner
                // switch. The shadow variants briefly undo the raise so the shadow stays on the
                // ground.
                this.posY -= this.params[7] >> 6;
                switch (this.params[0]) {
                    case 0:
                    case 3:
                    case 6:
                    case 14:
                    case 17:
                        GameRenderer.drawBlob(canvas, this.posX << 6, this.posY << 6);
                        drawCurrentFrame(canvas);
                        break;
                    case 1:
                    case 2:
                    case 8:
                    case 9:
                    case 12:
                    case 13:
                    case 15:
                    case 16:
                    case 18:
                    case 20:
                    case 22:
                    case 23:
                    case 30:
                        drawCurrentFrame(canvas);
                        break;
                    case 21:
                    case 25: {
                        Sprite shadow = GameRenderer.sprites[70];
                        Sprite.setCanvas(canvas);
                        this.posY += this.params[7] >> 6;
                        shadow.drawFrame(2, this.posX - GameRenderer.rect1 + 1, this.posY - GameRenderer.rect2 + 4, 0);
                        this.posY -= this.params[7] >> 6;
                        drawCurrentFrame(canvas);
                        break;
                    }
                    default:
                        drawCurrentFrame(canvas);
                        break;
                }
                this.posY += this.params[7] >> 6;
                return;
            }
            case 12: {
                if ((this.flags & 0x10) == 0 && this.state != 3 && this.state != 0) {
                    if (this.state != 13 && this.state != 3 && this.state != 15 && this.state != 16) {
                        GameRenderer.sprites[70].drawFrame(1, this.posX - GameRenderer.rect1, this.posY - GameRenderer.rect2, 0);
                    }
                    byte look = this.attrs[12];
                    Sprite body = GameRenderer.sprites[this.typeIndex];
                    // attrs[12] indexes the 7-entry tables, so it must be 0..6. Both settings are
                    // restored after the draw because the sprite is shared.
                    body.setPaletteIndex(shadowLevels[look]);
                    body.colorOverride = facingOffsets[look];
                    drawCurrentFrame(canvas);
                    body.colorOverride = -1;
                    body.setPaletteIndex(0);
                    return;
                }
                return;
            }
            case 13: {
                short kind = this.bounds[0];
                short suffixId = this.bounds[3];
                switch (kind) {
                    case 0: {
                        // single-line label
                        GameUtil.setLayer(GameRenderer.activeLayer);
                        int lineHeight = GameUtil.getLineHeight();
                        PackedString text;
                        if (suffixId == -1) {
                            if (this.bounds[5] == 0) {
                                text = GameUtil.findString(this.bounds[2], null);
                            } else {
                                PackedString combined = new PackedString(100, 0);
                                combined.append(GameUtil.findString(this.bounds[2], null));
                                // The sign text is added only for a positive bounds[4]. The number
                                // itself is always appended, so a negative value shows its own
                                // minus sign.
                                if (this.bounds[4] > 0) {
                                    if (this.bounds[5] == 1) {
                                        combined.appendString(" + ");
                                    } else if (this.bounds[5] == 2) {
                                        combined.appendString(" - ");
                                    }
                                }
                                combined.append(new PackedString("" + this.bounds[4]));
                                text = combined;
                            }
                        } else {
                            PackedString prefix = GameUtil.findString(this.bounds[2], null);
                            PackedString combined = new PackedString(100, 0);
                            combined.append(prefix);
                            combined.append(GameUtil.findString(this.bounds[3], null));
                            if (this.bounds[4] > 0) {
                                if (this.bounds[5] == 1) {
                                    combined.appendString(" + ");
                                } else if (this.bounds[5] == 2) {
                                    combined.appendString(" - ");
                                }
                            }
                            combined.append(new PackedString("" + this.bounds[4]));
                            text = combined;
                        }
                        int width = GameUtil.textWidth(text) + 4;
                        int height = lineHeight + 2;
                        int x = this.posX - GameRenderer.rect1;
                        int y = this.posY - GameRenderer.rect2;
                        // Each anchor bit has its own edge rule. A label mostly visible is snapped
                        // inside the edge, and one mostly outside is moved fully off screen.
                        if ((this.bounds[6] & 4) != 0) {
                            if (x <= 0) {
                                if (x + width / 2 >= 0) {
                                    x = 1;
                                } else {
                                    x = -width - 4;
                                }
                            } else if (x + width + 2 >= Constants.CanvasW) {
                                if (x + width / 2 + 2 <= Constants.CanvasW) {
                                    x = Constants.CanvasW - width - 2;
                                } else {
                                    x = Constants.CanvasW;
                                }
                            }
                        } else if ((this.bounds[6] & 1) != 0) {
                            if (x - width / 2 < 0) {
                                if (x >= 0) {
                                    x = width / 2;
                                } else {
                                    x = -width - 4;
                                }
                            } else if (x + width / 2 > Constants.CanvasW) {
                                if (x <= Constants.CanvasW + width / 2) {
                                    x = Constants.CanvasW - width / 2;
                                } else {
                                    x = Constants.CanvasW + width;
                                }
                            }
                        } else if ((this.bounds[6] & 8) != 0) {
                            if (x + width < 0) {
                                if (x + width + width / 2 > 0) {
                                    x = -width;
                                } else {
                                    x = width * -2 - 4;
                                }
                            } else if (x > Constants.CanvasW) {
                                if (x - width / 2 < Constants.CanvasW) {
                                    x = Constants.CanvasW;
                                } else {
                                    x = Constants.CanvasW + width + 2;
                                }
                            }
                        }
                        // The background is drawn first so the text lies on top. It spans x -
                        // width / 2 and rows y - height + 1 to y.
                        GameRenderer.drawGradientStrip(canvas, -1610612736, x - (width >> 1), y - (height - 1), width, height);
                        GameUtil.drawText(text, x, y, this.bounds[6]);
                        return;
                    }
                    case 1: {
                        // multi-line text box
                        GameUtil.setLayer(GameRenderer.activeLayer);
                        int lineHeight = GameUtil.getLineHeight();
                        PackedString text = GameUtil.findString(this.bounds[2], null);
                        short[] lines = GameUtil.parsed(text, 122);
                        // lines[0] holds the line count. Capping it in place limits both the box
                        // height and the rows flushed to 6.
                        if (lines[0] > 6) {
                            lines[0] = 6;
                        }
                        // 142 is the 122 px wrap width plus 10 px each side, matching the text
                        // drawn at x + 10.
                        int width = 142;
                        if (lines[0] == 1) {
                            width = GameUtil.textWidth(text) + 20;
                        }
                        // Three lines at a 12 px line height give a 56 px tall box.
                        int height = lineHeight * lines[0] + 20;
                        int x = this.posX - GameRenderer.rect1;
                        int y = this.posY - GameRenderer.rect2;
                        short anchor = this.bounds[6];
                        // Bit 1 centres the box horizontally and bit 8 right-aligns it.
                        // Vertically, bit 2 centres it and bit 0x20 bottom-aligns it.
                        if ((anchor & 1) != 0) {
                            x -= width >> 1;
                        } else if ((anchor & 8) != 0) {
                            x -= width;
                        }
                        if ((anchor & 2) != 0) {
                            y -= height >> 1;
                        } else if ((anchor & 0x20) != 0) {
                            y -= height;
                        }
                        // The clip is saved here and restored after the text. Leaving the box clip
                        // in place would cut off everything drawn later in the frame.
                        int clipX = canvas.getClipX();
                        int clipY = canvas.getClipY();
                        int clipWidth = canvas.getClipWidth();
                        int clipHeight = canvas.getClipHeight();
                        // A box at least half on screen is pulled just inside the edge. Otherwise
                        // it is pushed fully off screen. For example, x = -30 with width 40 gives
                        // x = -44.
                        if (x <= 0) {
                            if (x + width / 2 >= 0) {
                                x = 1;
                            } else {
                                x = -width - 4;
                            }
                        } else if (x + width + 2 >= Constants.CanvasW) {
                            if (x + width / 2 + 2 <= Constants.CanvasW) {
                                x = Constants.CanvasW - width - 2;
                            } else {
                                x = Constants.CanvasW;
                            }
                        }
                        if (y <= 0) {
                            if (y + height / 2 + 2 >= 0) {
                                y = 1;
                            } else {
                                y = -height - 4;
                            }
                        } else if (y + height + 2 >= Display.height) {
                            if (y + height / 2 + 2 <= Display.height) {
                                y = Display.height - height - 2;
                            } else {
                                y = Constants.CanvasH;
                            }
                        }
                        canvas.setClip(x - 1, y - 1, width + 1, height + 2);
                        GameRenderer.drawGradientStrip(canvas, -1610612736, x - 1, y - 1, width + 2, height + 2);
                        Sprite border = GameRenderer.sprites[2];
                        Sprite.setCanvas(canvas);
                        border.drawFrame(4, x + (width >> 1), y - 1, 0);
                        border.drawFrame(4, x + (width >> 1), y + height, 0);
                        GameUtil.prepareCanvas(canvas);
                        GameUtil.flush(text, lines, 1, lines[0], x + 10, y + 10, 0);
                        canvas.setClip(clipX, clipY, clipWidth, clipHeight);
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
            case 15:
                if ((GameRenderer.sprites[this.typeIndex].flags & 0x1000) != 0) {
                    GameRenderer.sprites[this.typeIndex].setPaletteIndex(this.attrs[0]);
                    GameRenderer.sprites[this.typeIndex].drawFrame(this.mapX, this.posX - GameRenderer.rect1, this.posY - GameRenderer.rect2, this.flags & 7);
                    GameRenderer.sprites[this.typeIndex].setPaletteIndex(0);
                    return;
                }
                break;
            case 19: {
                if (GameRenderer.selectedEntity != null && GameRenderer.selectedEntity == this && this.attrs[0] == 35) {
                    GameRenderer.cursor.draw(canvas);
                }
                if (this.attrs[2] == 0) {
                    Sprite effects = GameRenderer.sprites[0];
                    // params[0] + 1 points are read from bounds[1..] in x, y pairs. params[0] = 2
                    // uses bounds[1..6], with frames 32, 31 and 30 from first to last point.
                    for (int point = 0; point <= this.params[0]; point++) {
                        int x = this.bounds[1 + (point << 1)] - GameRenderer.rect1;
                        int y = this.bounds[2 + (point << 1)] - GameRenderer.rect2;
                        int frame = 30 + (this.params[0] - point);
                        Sprite.setCanvas(canvas);
                        effects.drawFrame(frame, x, y, 17);
                    }
                    return;
                }
                drawCurrentFrame(canvas);
                if (GameRenderer.getMarkerIcon(this.attrs[0]) != Integer.MIN_VALUE) {
                    GameRenderer.drawMarker(canvas, this.posX, this.posY - 12);
                }
                return;
            }
            case 31: {
                if (this.state != 0) {
                    GameRenderer.sprites[this.typeIndex].setPaletteIndex(this.attrs[0]);
                    drawCurrentFrame(canvas);
                    GameRenderer.sprites[this.typeIndex].setPaletteIndex(0);
                }
                return;
            }
            case 32: {
                if (this.state != 0) {
                    Sprite shadow = GameRenderer.sprites[70];
                    Sprite.setCanvas(canvas);
                    if (this.state != 5) {
                        shadow.drawFrame(2, this.posX - GameRenderer.rect1 + 1, this.posY - GameRenderer.rect2 + 5, 0);
                        drawCurrentFrame(canvas);
                        return;
                    }
                    shadow.drawFrame(3, this.posX - GameRenderer.rect1 + 1, this.posY - GameRenderer.rect2 + 4, 0);
                    this.posY -= this.params[2] >> 6;
                    drawCurrentFrame(canvas);
                    this.posY += this.params[2] >> 6;
                }
                return;
            }
            case 33: {
                Sprite body = GameRenderer.sprites[this.typeIndex];
                if (this.params[13] != -1 && this.params[14] > 0) {
                    // This countdown runs in the renderer, so the overlay lasts a number of draw
                    // calls, not game ticks. Frames play from params[14] - 1 down to 0, after
                    // which params[13] = -1 switches the overlay off.
                    this.params[14]--;
                    body.drawAnimFrame(this.params[13], this.params[14], this.params[15] - GameRenderer.rect1, this.params[16] - GameRenderer.rect2, 0);
                    if (this.params[14] == 0) {
                        this.params[13] = -1;
                    }
                }
                body.drawAnimFrame(this.mapX, this.mapY, this.posX - GameRenderer.rect1, this.posY - GameRenderer.rect2 - this.params[0], this.flags & 7);
                canvas.setColor(275726);
                canvas.setOrigin(this.posX - GameRenderer.rect1 - 3, this.posY - GameRenderer.rect2 - 2);
                return;
            }
            case 34: {
                if (this.state != -1) {
                    drawCurrentFrame(canvas);
                }
                return;
            }
            case 35: {
                if ((this.flags & 0x10) == 0 && this.attrs[2] != 0) {
                    if (this.bounds[16] != -1) {
                        GameRenderer.sprites[this.typeIndex].drawAnimFrame(this.bounds[16], this.bounds[17], this.bounds[14] - GameRenderer.rect1, this.bounds[15] - GameRenderer.rect2, 0);
                    }
                    if (this.state != 0 && this.state != 3) {
                        if (this.state == 9) {
                            int savedY = this.posY;
                            if (this.bounds[5] == 0) {
                                this.posY += GameRenderer.loadCount + 18;
                            } else if (this.bounds[5] == 2) {
                                this.posY -= 18;
                            }
                            drawCurrentFrame(canvas);
                            this.posY = savedY;
                        } else {
                            drawCurrentFrame(canvas);
                        }
                    }
                    if (this.bounds[11] != -1) {
                        GameRenderer.sprites[this.typeIndex].drawAnimFrame(this.bounds[11], this.bounds[12], this.bounds[9] - GameRenderer.rect1, this.bounds[10] - GameRenderer.rect2, 0);
                    }
                    if (this.attrs[2] == 2) {
                        // second health bar for the attached part
                        if ((this.flags & 0x400) == 0) {
                            int healthWidth = this.bounds[19] * 28 / this.bounds[20];
                            int lostWidth = this.bounds[21] * 28 / this.bounds[20];
                            int offsetX = -(healthWidth / 2);
                            int frame = GameRenderer.sprites[this.typeIndex].getOpaque(this.bounds[11], this.bounds[12]);
                            int[] pos = GameRenderer.sprites[this.typeIndex].getPos(frame, this.bounds[9], this.bounds[10]);
                            int barX = pos[0] - GameRenderer.rect1 + offsetX;
                            int barY = pos[1] - GameRenderer.rect2 - 25;
                            // (bounds[21] >> 2) & 1 tests bit 2 of bounds[21]. The empty bar frame
                            // is drawn only when that bit is clear, or when the two widths are
                            // equal.
                            if (lostWidth == healthWidth || (this.bounds[21] >> 2 & 1) == 0) {
                                Sprite barSprite = GameRenderer.sprites[7];
                                Sprite.setCanvas(canvas);
                                barSprite.drawFrame(0, barX, barY, 0);
                            }
                            canvas.setColor(16711680);
                            canvas.fillRect(barX, barY + 1, lostWidth, 3);
                            canvas.setColor(65280);
                            canvas.fillRect(barX, barY + 1, healthWidth, 3);
                            if (this.bounds[22] != this.bounds[19] && this.bounds[19] > 0) {
                                int anim = 115;
                                int animFrame = (int) ((GameRenderer.tableValue >> 1) % 4L);
                                // When bounds[22] exceeds bounds[19] by under 168, anim 116 counts
                                // down one frame per 24. A gap of 50 gives 7 - 2 = 5. Small or
                                // negative gaps would reach 7 or more, so they are held at 6.
                                // Larger gaps loop anim 115 instead.
                                if (this.bounds[22] - this.bounds[19] < 168) {
                                    anim = 116;
                                    animFrame = 7 - (this.bounds[22] - this.bounds[19]) / 24;
                                    if (animFrame >= 7) {
                                        animFrame = 6;
                                    }
                                }
                                if (animFrame >= 0) {
                                    GameRenderer.sprites[0].drawAnimFrame(anim, animFrame, barX + 10, barY + 65, 0);
                                }
                            }
                        }
                    }
                    if ((this.flags & 0x400) == 0) {
                        int healthWidth = this.bounds[2] * 28 / this.bounds[3];
                        if (this.bounds[2] > 0 && healthWidth == 0) {
                            healthWidth = 1;
                        }
                        int lostWidth = this.bounds[4] * 28 / this.bounds[3];
                        int offsetX = -(healthWidth / 2);
                        int offsetY = 0;
                        // Facing 0 puts the bar 34 px above and facing 2 puts it 34 px below, both
                        // centred on the current width. Facing 3 ends the bar at posX and facing 1
                        // starts it there, so the bar's anchor follows the current health width.
                        if (getFacing() == 0) {
                            offsetY = -34;
                        } else if (getFacing() == 2) {
                            offsetY = 34;
                        } else if (getFacing() == 3) {
                            offsetX = -healthWidth;
                            offsetY = -26;
                        } else if (getFacing() == 1) {
                            offsetX = 0;
                            offsetY = -26;
                        }
                        int barX = this.posX - GameRenderer.rect1 + offsetX;
                        int barY = this.posY - GameRenderer.rect2 + offsetY;
                        // For this variant the bar follows the sprite's reference point, 30 px
                        // above it, instead of using the facing offsets.
                        if (this.attrs[2] == 2) {
                            int frame = GameRenderer.sprites[this.typeIndex].getOpaque(this.mapX, this.mapY);
                            int[] pos = GameRenderer.sprites[this.typeIndex].getPos(frame, this.posX, this.posY);
                            barX = pos[0] - GameRenderer.rect1 + offsetX;
                            barY = pos[1] - GameRenderer.rect2 - 30;
                        }
                        Sprite barSprite = GameRenderer.sprites[7];
                        Sprite.setCanvas(canvas);
                        barSprite.drawFrame(0, barX, barY, 0);
                        canvas.setColor(16711680);
                        canvas.fillRect(barX, barY + 1, lostWidth, 3);
                        canvas.setColor(16720418);
                        canvas.fillRect(barX, barY + 1, healthWidth, 3);
                    }
                }
                return;
            }
            case 36: {
                int savedY = this.posY;
                Sprite shadow = GameRenderer.sprites[70];
                Sprite.setCanvas(canvas);
                shadow.drawFrame(1, this.posX - GameRenderer.rect1, this.posY - GameRenderer.rect2, 0);
                this.posY -= 40;
                drawCurrentFrame(canvas);
                this.posY = savedY;
                return;
            }
            case 37: {
                // Every state draws 44 px up. The offset is removed before the shadow, so the
                // shadow marks the ground point.
                this.posY -= 44;
                switch (this.state) {
                    case 0:
                        drawCurrentFrame(canvas);
                        break;
                    case 1:
                    case 2:
                    case 5: {
                        short frame = this.bounds[10];
                        GameRenderer.sprites[this.typeIndex].drawFrame(frame, this.posX - GameRenderer.rect1, this.posY - GameRenderer.rect2, 0);
                        break;
                    }
                    case 3: {
                        Sprite body = GameRenderer.sprites[this.typeIndex];
                        int frame;
                        if (this.attrs[0] == 1) {
                            frame = itemSpriteIds[this.bounds[3]];
                        } else {
                            frame = counters[this.bounds[3]];
                        }
                        body.drawFrame(frame, this.posX - GameRenderer.rect1, this.posY - GameRenderer.rect2, 0);
                        break;
                    }
                    case 4:
                        if (this.attrs[1] == 0) {
                            Sprite body = GameRenderer.sprites[this.typeIndex];
                            int frame = 18;
                            if (this.bounds[5] == 1) {
                                frame = 22;
                            }
                            body.drawFrame(frame, this.posX - GameRenderer.rect1, this.posY - GameRenderer.rect2, 0);
                            break;
                        }
                        if (this.attrs[1] == 1) {
                            if (this.params[1] != -1) {
                                Sprite effects = GameRenderer.sprites[0];
                                if (this.bounds[5] == 1) {
                                    effects.drawAnimFrame(this.params[1], this.params[2], this.posX - 17 - GameRenderer.rect1, this.posY - 14 - GameRenderer.rect2, 0);
                                } else {
                                    effects.drawAnimFrame(this.params[1], this.params[2], this.posX + 17 - GameRenderer.rect1, this.posY - 14 - GameRenderer.rect2, 0);
                                }
                            }
                            drawCurrentFrame(canvas);
                            break;
                        }
                        if (this.attrs[1] == 2) {
                            Sprite body = GameRenderer.sprites[this.typeIndex];
                            int frame = 18;
                            if (this.bounds[5] == 1) {
                                frame = 22;
                            }
                            body.drawFrame(frame, this.posX - GameRenderer.rect1, this.posY - GameRenderer.rect2, 0);
                        }
                        break;
                    default:
                        break;
                }
                this.posY += 44;
                GameRenderer.sprites[70].drawFrame(1, this.posX - GameRenderer.rect1, this.posY - GameRenderer.rect2, 0);
                return;
            }
            case 38: {
                Sprite shadow = GameRenderer.sprites[70];
                Sprite.setCanvas(canvas);
                shadow.drawFrame(3, this.posX - GameRenderer.rect1, this.posY - GameRenderer.rect2, 0);
                drawCurrentFrame(canvas);
                if (this.state == 1 || this.state == 0) {
                    // Progress fills 22 px as bounds[0] falls to 0. bounds[1] = 100 and bounds[0]
                    // = 25 give 75 * 22 / 100 = 16 px.
                    int progress = (this.bounds[1] - this.bounds[0]) * 22 / this.bounds[1];
                    int iconX = this.posX - GameRenderer.rect1 - 16;
                    int iconY = this.posY - GameRenderer.rect2 - 27;
                    Sprite body = GameRenderer.sprites[this.typeIndex];
                    body.drawFrame(64, this.posX - GameRenderer.rect1, this.posY - GameRenderer.rect2, 0);
                    if (this.state == 1 && GameRenderer.tableValue % 3L < 1L) {
                        body.drawFrame(65 + getFacing(), this.posX - GameRenderer.rect1, this.posY - GameRenderer.rect2, 0);
                    }
                    body.drawAnimFrame(16, (int) (GameRenderer.tableValue % 8L), iconX, iconY, 0);
                    canvas.setColor(1161215);
                    canvas.fillRect(iconX + 10, iconY + 5, progress, 2);
                }
                return;
            }
            case 40: {
                if (this.state != 0 && (this.attrs[0] == 1 || this.attrs[0] == 0)) {
                    drawCurrentFrame(canvas);
                }
                return;
            }
            case 41: {
                if (this.state != 0) {
                    drawCurrentFrame(canvas);
                }
                break;
            }
            case 51: {
                if (this.state != 0) {
                    if (this.params[1] != -1) {
                        GameRenderer.sprites[16].drawAnimFrame(this.params[1], this.params[2], this.posX - GameRenderer.rect1, this.posY - GameRenderer.rect2, 0);
                    }
                    if (this.bounds[4] == 2) {
                        int barX = this.posX - 14 - GameRenderer.rect1;
                        int barY = this.posY - 80 - GameRenderer.rect2;
                        // The bar is full at bounds[3] = 60, and 30 gives 14 px.
                        int barWidth = this.bounds[3] * 28 / 60;
                        Sprite barSprite = GameRenderer.sprites[7];
                        Sprite.setCanvas(canvas);
                        barSprite.drawFrame(0, barX, barY, 0);
                        canvas.setColor(65280);
                        canvas.fillRect(barX, barY + 1, barWidth, 3);
                    }
                    if (this.state != 2 && this.state != 5) {
                        drawCurrentFrame(canvas);
                    }
                }
                return;
            }
            case 53:
                return;
            case 200: {
                // parts are stored in groups of 11 values starting at index 14
                short end = this.bounds[13];
                Sprite body = GameRenderer.sprites[this.typeIndex];
                Sprite.setCanvas(canvas);
                // Each part takes 11 consecutive bounds entries, starting at index 14. bounds[13]
                // is the exclusive end, so two parts need bounds[13] = 36. A part whose first
                // entry is 0 is empty and skipped.
                for (int part = 14; part < end; part += 11) {
                    if (this.bounds[part] != 0) {
                        int baseX = 0;
                        int baseY = 0;
                        // With bit 0x40 set, the part offsets are absolute rather than relative to
                        // posX/posY.
                        if ((this.bounds[part] & 0x40) == 0) {
                            baseX = this.posX;
                            baseY = this.posY;
                        }
                        // Offsets are in 64ths of a pixel, so 640 moves the part 10 px. With bit 2
                        // set the difference of the two entries is taken first and then shifted.
                        int x = baseX - (GameRenderer.rect1 - (this.bounds[part + 2] >> 6));
                        int screenY = baseY - GameRenderer.rect2;
                        int y;
                        if ((this.bounds[part] & 2) != 0) {
                            y = screenY + (this.bounds[part + 3] - this.bounds[part + 4] >> 6);
                        } else {
                            y = screenY + (this.bounds[part + 3] >> 6);
                        }
                        body.drawAnimFrame(this.bounds[part + 8], this.bounds[part + 9], x, y, 0);
                    }
                }
                return;
            }
            case 201:
                drawMessage(canvas);
                return;
            case 202: {
                // Integer.MIN_VALUE in posX means there is no position, and nothing is drawn.
                if (this.state != 0 && this.posX != Integer.MIN_VALUE) {
                    Sprite effects = GameRenderer.sprites[11];
                    Sprite.setCanvas(canvas);
                    switch (this.state) {
                        case 1:
                        case 4: {
                            int spreadX = 12;
                            int spreadY = 12;
                            if (this.state == 4 && this.bounds[1] != 0) {
                                // The spread grows from 3 px, when bounds[0] equals bounds[1], to
                                // 12 px when bounds[0] reaches 0. For example, bounds[1] = 30 and
                                // bounds[0] = 10 give 3 + 9 * 20 / 30 = 9. The check for bounds[1]
                                // != 0 avoids dividing by zero.
                                spreadX = 3 + 9 * (this.bounds[1] - this.bounds[0]) / this.bounds[1];
                                spreadY = 3 + 9 * (this.bounds[1] - this.bounds[0]) / this.bounds[1];
                            }
                            int frame;
                            if (this.state == 4) {
                                frame = 23;
                            } else {
                                frame = 0;
                            }
                            // An odd bounds[0] picks the next frame, so the effect alternates
                            // frames as bounds[0] changes.
                            if (this.bounds[0] % 2 == 1) {
                                frame++;
                            }
                            effects.drawFrame(frame + 2, this.posX - spreadX - GameRenderer.rect1, this.posY - spreadY - GameRenderer.rect2, 0);
                            effects.drawFrame(frame + 4, this.posX + spreadX - GameRenderer.rect1, this.posY - spreadY - GameRenderer.rect2, 0);
                            effects.drawFrame(frame, this.posX - GameRenderer.rect1, this.posY + spreadY - GameRenderer.rect2, 0);
                            return;
                        }
                        case 5:
                        case 6:
                            drawCurrentFrame(canvas);
                            break;
                        default:
                            break;
                    }
                }
                return;
            }
            case 204: {
                drawCurrentFrame(canvas);
                return;
            }
            case 205: {
                // A negative typeIndex means there is no sprite to draw.
                if (this.typeIndex >= 0) {
                    drawCurrentFrame(canvas);
                }
                return;
            }
            default:
                break;
        }
    }
}
