/*
 * Turns receipt text with embedded control sequences, stored images and barcodes into
 * ESC/POS-style byte streams, built up in ChunkedByteWriter buffers. configure must run before any
 * encoding, because every dot conversion goes through layout, which the constructor leaves null.
 * encodeText walks the text one character at a time and hands each control sequence to
 * parseControlSequence; both methods share state such as alignment, the size multipliers,
 * atLineStart, pendingLineBreak and elapsedTime. With pageMode 0, bytes go to output. With
 * pageMode 1, they go to lineOutput and pageOutput, and flushPage closes each line into pages
 * using the per-line character statistics in segmentCounts. buildPrintCommands picks one of three
 * image encoders and always sets pageMode and printMode back to 0 in its finally block.
 */
package printer.escpos;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import app.diag.OidTable;
import errors.SnmpException;
import jpos.connection.BaseTransport;
import app.reader.session.ReceiptPrinter;

/**
 * 打印命令编码器（PrinterCommandEncoder），负责将打印属性值转换为打印机
 * 可执行的二进制命令（ESC/POS）。
 */
public final class PrinterCommandEncoder {

    /**
     * 对条码页面进行编码，生成打印机可执行的二进制命令数据。
     *
     * @param barcodeValue    属性值对象，包含条形码数据和宽度信息
     * @param defaultPosition 默认位置值
     * @param currentY        当前垂直位置
     * @param writer          每个条带前写入的前缀命令
     * @return 编码后的字节数组，获取条带失败时返回 null
     */
    public final byte[] encodeBarcodePage(AttributeValue barcodeValue, int defaultPosition,
            int currentY, ChunkedByteWriter writer) {
        // The width used for alignment is the image width times layout.heightMultiplier, not this
        // encoder's own heightMultiplier; for example, width 100 with multiplier 2 gives 200 dots.
        int barcodeWidth = barcodeValue.width * layout.heightMultiplier;
        // The strip loop stops once totalY passes this limit. When alignMode is 1 or 3 the limit
        // is the vertical dot value of barcodeParams[3]; otherwise it is the horizontal dot value
        // of barcodeParams[2]. buildPrintCommands chooses pageWidth from the same two parameters
        // the opposite way round.
        int heightThreshold = printerProfile.alignMode != 1 && printerProfile.alignMode != 3
                ? toHorizontalDots(printerProfile.barcodeParams[2])
                : toVerticalDots(printerProfile.barcodeParams[3]);
        ArrayList stripImages;
        // If fetching the strips fails, the method returns null and writes nothing;
        // buildPrintCommands checks for null before appending.
        try {
            stripImages = (ArrayList) barcodeValue.mono.getStrips();
        } catch (SnmpException e) {
            return null;
        }

        // The offset stays 0 unless printMode is 1. The encoder's own alignment (1 centre, 2
        // right) wins over the attribute's value. After that, -2 centres, -3 right-aligns, a
        // positive value is an absolute dot position, and anything else falls back to
        // defaultPosition.
        int alignmentOffset = 0;
        if (printMode == 1) {
            if (this.alignment == 1) {
                // For example, pageWidth 576 and barcodeWidth 200 centre the image at (576 - 200)
                // / 2 = 188 dots.
                alignmentOffset = (pageWidth - barcodeWidth) / 2;
            } else if (this.alignment == 2) {
                alignmentOffset = pageWidth - barcodeWidth;
            } else if (barcodeValue.alignment == -2) {
                alignmentOffset = (pageWidth - barcodeWidth) / 2;
            } else if (barcodeValue.alignment == -3) {
                alignmentOffset = pageWidth - barcodeWidth;
            } else if (barcodeValue.alignment > 0) {
                alignmentOffset = barcodeValue.alignment;
            } else {
                alignmentOffset = defaultPosition;
            }
        }
        ChunkedByteWriter tempWriter = new ChunkedByteWriter();
        // The feed after each strip is 24 dots minus (line width in vertical dots minus 3); for
        // example, a line width of 10 dots gives 24 - 7 = 17. The value is narrowed to a byte when
        // written.
        int alignmentHeightAdjust = 24 - (toVerticalDots(printerProfile.lineWidth) - 3);

        // totalY starts at the caller's vertical position and grows by 24 for each strip, so the
        // threshold check limits how many strips fit on the page.
        int totalY = currentY;
        for (int segmentIndex = 0;
                segmentIndex < stripImages.size() && totalY <= heightThreshold; segmentIndex++) {
            // The caller's prefix bytes are repeated before every strip. When called from
            // buildPrintCommands, that prefix is the print-direction and print-area header, which
            // is therefore never written separately.
            tempWriter.writeChunk(writer.toByteArray());

            if (totalY > 0) {
                int packCount = totalY / 255;
                for (int index = 0; index < packCount; ++index) {
                    tempWriter.writeChunk(new byte[]{});
                }

                tempWriter.writeChunk(new byte[]{});
            }

            byte[] indexedImageData = (byte[]) stripImages.get(segmentIndex);

            int mode = 3;
            // The first header parameter is the strip's byte length divided by 24; for example,
            // 480 bytes gives 20. The byte cast keeps only the low 8 bits of larger values.
            int mh = indexedImageData.length / 24;
            tempWriter.writeChunk(
                    new byte[]{29, 42, (byte) mh, (byte) mode});
            tempWriter.writeChunk(indexedImageData);

            // The feed runs after the image bytes and before the positioning and print bytes that
            // follow, so the offset applies to the strip just defined.
            tempWriter.writeChunk(
                    new byte[]{27, 74, (byte) alignmentHeightAdjust});

            if (alignmentOffset != 0) {
                // The offset is split little-endian into two bytes; for example, 300 becomes low
                // 44 and high 1.
                int dataLow = alignmentOffset % 256;
                int dataHigh = alignmentOffset / 256;

                // The position is first set to absolute 0 and then moved right by the offset, so
                // the image lands at the same dot column on every strip.
                tempWriter.writeChunk(
                        new byte[]{27, 36, 0, 0, 27, 92, (byte) dataLow, (byte) dataHigh});
            }

            // This three-byte command prints the strip defined above. It is written even when no
            // offset was emitted.
            tempWriter.writeChunk(new byte[]{29, 47, 0});
            totalY += 24;
        }

        // The closing four bytes are appended once, after the loop, even when no strip passed the
        // threshold check.
        tempWriter.writeChunk(new byte[]{29, 76, 0, 0});
        return tempWriter.toByteArray();
    }

    /**
     * 解析文本中的控制序列（可带数字参数），生成对应的打印命令。
     *
     * @param controlSeq  包含控制序列的文本
     * @param position    控制序列的起始位置
     * @param consumedLen 输出参数，返回已处理的字符数
     * @return 生成的命令字节数组
     * @throws SnmpException 参数无效时抛出
     */
    public final byte[] parseControlSequence(String controlSeq, int position, int[] consumedLen)
            throws SnmpException {
        // Only the bytes for this one sequence are collected here. The caller adds consumedLen[0]
        // to its index and its loop increment adds one more, so the count excludes the last
        // character of the sequence.
        ChunkedByteWriter pageContent = new ChunkedByteWriter();
        int clen = controlSeq.length();
        boolean hasCommand = true;
        boolean hasParam = false;
        int paramValue = 0;
        // The count starts at 1 and is then increased by the digit count and by the length of the
        // command that follows.
        int totalConsumed = 1;

        // When position is at or past the end of the text, no digits or fixed forms are read;
        // hasCommand stays true and the dispatch below runs with no parameter.
        if (position <= clen - 1) {
            // A decimal digit (character codes 48 to 57) starts an optional numeric parameter in
            // front of the command.
            if (controlSeq.charAt(position) >= 48 && controlSeq.charAt(position) <= 57) {
                int startPos = position;
                // At most ten digits are read. Ten digits can exceed int range, and Java int
                // arithmetic then wraps silently, so paramValue may come out negative.
                int digitCount = 10;

                try {
                    while (position < startPos + digitCount && position < controlSeq.length()) {
                        char cd = controlSeq.charAt(position);
                        if (cd < 48 || cd > 57) {
                            break;
                        }

                        int digitValue = cd - 48;
                        paramValue = paramValue * 10 + digitValue;
                        ++position;
                    }
                } catch (Throwable ex) {
                    consumedLen[0] = 1;
                    return pageContent.toByteArray();
                }

                hasParam = true;
                hasCommand = true;
                // The count becomes the number of digits plus one; for example, "12" gives 3, and
                // the dispatched command adds its own length on top.
                totalConsumed = position - startPos + 1;
            } else {
                // A sequence with no digits is matched against the fixed forms below in order, and
                // the first match wins. Several of these branches write no bytes and only say how
                // many characters to skip. Clearing hasCommand skips the parameter dispatch for
                // every matched form.
                hasCommand = false;
                if (controlSeq.startsWith("", position)) {
                    totalConsumed = 3;
                } else if (controlSeq.startsWith("", position)) {
                    pageContent.writeChunk(commands.boldOn());
                    totalConsumed = 3;
                } else if (controlSeq.startsWith("", position)) {
                    pageContent.writeChunk(commands.alignLeft());
                    totalConsumed = 4;
                } else if (controlSeq.startsWith("", position)) {
                    totalConsumed = 3;
                } else if (controlSeq.startsWith("", position)) {
                    totalConsumed = 4;
                } else if (controlSeq.startsWith("", position)) {
                    pageContent.writeChunk(commands.setReverseOn());
                    totalConsumed = 4;
                } else if (controlSeq.startsWith("", position)) {
                    pageContent.writeChunk(commands.setReverseOff());
                    totalConsumed = 5;
                } else if (controlSeq.startsWith("", position)) {
                    totalConsumed = 4;
                } else if (controlSeq.startsWith("", position)) {
                    totalConsumed = 5;
                } else if (controlSeq.startsWith("", position)) {
                    totalConsumed = 4;
                } else if (controlSeq.startsWith("", position)) {
                    totalConsumed = 5;
                } else if (controlSeq.startsWith("", position)) {
                    pageContent.writeChunk(commands.alignCenter());
                    // The recorded alignment is read later by buildPositionCommand and the image
                    // encoders, so images and page-mode lines after this point are centred.
                    this.alignment = 1;
                    totalConsumed = 3;
                } else if (controlSeq.startsWith("", position)) {
                    // In line mode, with characters already pending on the line, a zero
                    // relative-move placeholder is written instead of a right-align command.
                    // lineWrapPos and pendingWidth then let encodeText, at the next line feed,
                    // overwrite that exact four-byte chunk with the real right-alignment offset.
                    if (pendingLineBreak != 0 && this.pageMode != 1) {
                        pageContent.writeChunk(new byte[]{27, 92, 0, 0});
                        this.lineWrapPos = this.horizontalPos;
                        this.pendingWidth = 0;
                    } else {
                        pageContent.writeChunk(commands.alignRight());
                    }

                    this.alignment = 2;
                    totalConsumed = 3;
                } else if (controlSeq.startsWith("", position)) {
                    // Styling, alignment and both size multipliers are put back to their header
                    // defaults.
                    pageContent.writeChunk(buildHeaderCommands());
                    this.alignment = 0;
                    this.heightMultiplier = 1;
                    this.widthMultiplier = 1;
                    totalConsumed = 2;
                } else {
                    // When no fixed form matches, one character is consumed and the parameter
                    // dispatch runs with whatever number was read.
                    totalConsumed = 1;
                    hasCommand = true;
                }
            }
        }

        if (hasCommand) {
            if (controlSeq.startsWith("", position)) {
                // In page mode this command writes nothing, but its character is still counted as
                // consumed.
                if (this.pageMode != 0) {
                    consumedLen[0] = totalConsumed + 1;
                    return pageContent.toByteArray();
                }

                // A missing parameter, or one over 100, is clamped to 100, so an absent number
                // feeds 100 lines rather than 1.
                if (!hasParam || paramValue > 100) {
                    paramValue = 100;
                }

                ++totalConsumed;
                // Any pending text is ended with a newline first, so the feed follows the printed
                // line instead of breaking it.
                if (pendingLineBreak != 0) {
                    pageContent.writeString("\n");
                    pendingLineBreak = 0;
                }

                pageContent.writeChunk(commands.printAndFeedLines(paramValue));
                // elapsedTime adds up layout.computeUnits estimates. The first argument is a
                // per-operation kind (1 to 7 in this class) and the second is a count.
                elapsedTime += layout.computeUnits(3, 1);
                atLineStart = true;
            } else if (controlSeq.startsWith("", position)) {
                if (this.pageMode != 0) {
                    consumedLen[0] = totalConsumed + 2;
                    return pageContent.toByteArray();
                }

                if (!hasParam || paramValue > 100) {
                    paramValue = 100;
                }

                totalConsumed += 2;
                // A bare feed is written only when the current line already holds characters, so
                // an empty line is not printed twice.
                if (!atLineStart) {
                    pageContent.writeChunk(commands.feedNoLines());
                }

                // The clamped parameter (at most 100, default 100) goes to setLeftMargin, and
                // afterwards the encoder treats itself as at line start.
                pageContent.writeChunk(commands.setLeftMargin(paramValue));
                elapsedTime += layout.computeUnits(4, 1);
                atLineStart = true;
            } else if (controlSeq.startsWith("", position)) {
                totalConsumed += 2;
                if (!hasParam || paramValue > 100) {
                    paramValue = 100;
                }

                pageContent.writeChunk(
                        commands.printAndFeed(layout.widthMultiplier * 0));
                pageContent.writeChunk(commands.printAndFeedLines(paramValue));
                atLineStart = true;
            } else if (controlSeq.startsWith("", position)) {
                // When the profile has a non-zero storageMode, page mode accepts only parameter 21
                // and lets it fall through to the image lookup. Any other page-mode value, and
                // printMode 257 or 258, stop with three characters consumed. In every remaining
                // case the stored data is printed and the method returns at once.
                ++totalConsumed;
                if (printerProfile.storageMode != 0) {
                    if (this.pageMode != 1 || paramValue != 21) {
                        if (this.pageMode == 1) {
                            consumedLen[0] = 3;
                            return pageContent.toByteArray();
                        }

                        if (printerProfile.printMode != 258
                                && printerProfile.printMode != 257) {
                            if (!atLineStart) {
                                pageContent.writeChunk(commands.feedNoLines());
                            }

                            pageContent.writeChunk(
                                    commands.printBarcodeData(paramValue,
                                            printerProfile.storageMode));
                            elapsedTime += layout.computeUnits(7, 1);
                            pendingLineBreak = 0;
                            atLineStart = true;
                            consumedLen[0] = totalConsumed;
                            return pageContent.toByteArray();
                        }

                        consumedLen[0] = 3;
                        return pageContent.toByteArray();
                    }
                }

                // A missing or non-positive parameter selects nothing. Three characters are
                // reported as consumed regardless of how many digits were read.
                if (paramValue <= 0) {
                    consumedLen[0] = 3;
                    return pageContent.toByteArray();
                }

                // Values above layout.maxRowIndex are rejected unless they are 900 or more. For
                // example, with maxRowIndex 20, 25 is rejected, while 950 passes if it is a key in
                // layout.attributes.
                if (paramValue > layout.maxRowIndex && paramValue < 900) {
                    consumedLen[0] = 3;
                    return pageContent.toByteArray();
                }

                // Only a parameter that is a key in layout.attributes prints anything; any other
                // value writes nothing but still clears the pending line state below.
                if (layout.attributes
                        .containsKey(Integer.valueOf(paramValue))) {
                    AttributeValue attrib =
                            (AttributeValue) layout.attributes
                                    .get(Integer.valueOf(paramValue));
                    byte[] feedBytes = layout.commands.printAndFeed(0);
                    pageContent.writeChunk(feedBytes);
                    // In page mode the current line is flushed first, so the image starts on its
                    // own line. The offset becomes the zero-dot horizontal value only when no
                    // characters are counted for the new line.
                    if (this.pageMode == 1) {
                        this.flushPage();
                        int alignmentOffset = 0;
                        if (segmentCounts.size() == 0) {
                            alignmentOffset = toHorizontalDots(0);
                        }

                        byte[] bmpAttrCommands = buildBitmapCommand(attrib,
                                alignmentOffset);
                        pageContent.writeChunk(bmpAttrCommands);
                        elapsedTime += layout.computeUnits(6,
                                bmpAttrCommands.length);
                        // Once the image is written, the position is set back to absolute zero
                        // with a zero relative move, so following text starts at the left edge.
                        pageContent.writeChunk(new byte[]{27, 36, 0, 0, 27, 92, 0, 0});
                        // The page height grows by the image height plus one. maxRowHeight becomes
                        // the scaled width plus one whenever that width exceeds it.
                        this.accumulatedHeight += attrib.height + 1;
                        int iw = attrib.width * layout.heightMultiplier;
                        if (this.maxRowHeight < iw) {
                            this.maxRowHeight = iw + 1;
                        }
                    } else {
                        if (!atLineStart) {
                            pageContent.writeChunk(commands.feedNoLines());
                        }

                        // Line mode uses the profile's own raster encoder instead of
                        // buildBitmapCommand and does no alignment of its own.
                        byte[] bmpAttrCommands = printerProfile.encodeRasterFlip(attrib, true);
                        pageContent.writeChunk(bmpAttrCommands);
                        elapsedTime += layout.computeUnits(6,
                                bmpAttrCommands.length);
                    }

                    feedBytes = layout.commands.printAndFeed(0);
                    pageContent.writeChunk(feedBytes);
                }

                pendingLineBreak = 0;
                atLineStart = true;
            } else if (controlSeq.startsWith("", position)) {
                // The line count defaults to 1. Values above 10000 become 9999, while exactly
                // 10000 is kept.
                totalConsumed += 2;
                if (!hasParam) {
                    paramValue = 1;
                }

                if (paramValue > 10000) {
                    paramValue = 9999;
                }

                if (this.pageMode == 0) {
                    pageContent.writeChunk(commands.printAndFeedLines(paramValue));
                } else {
                    // In page mode one line fewer is fed into lineOutput, because flushPage closes
                    // the line with its own feed; for example, 3 feeds 2 lines and then flushes.
                    int remainingLines = paramValue - 1;
                    if (remainingLines > 0) {
                        this.lineOutput.writeChunk(
                                commands.printAndFeedLines(remainingLines));
                    }

                    this.flushPage();
                }

                pendingLineBreak = 0;
                atLineStart = true;
            } else if (controlSeq.startsWith("", position)) {
                totalConsumed += 2;
                if (!hasParam) {
                    paramValue = 1;
                }

                if (paramValue > 10000) {
                    paramValue = 9999;
                }

                // The feed in dots is layout.widthMultiplier times the vertical dot value of the
                // parameter. It is written in pieces of at most 255 because each feed command
                // takes a single byte; for example, 600 gives 255, 255 and 90.
                int totalSpacing = layout.widthMultiplier * toVerticalDots(paramValue);

                int n255 = totalSpacing / 255;
                for (int n = 0; n < n255; ++n) {
                    pageContent.writeChunk(commands.printAndFeed(255));
                }

                pageContent.writeChunk(
                        commands.printAndFeed(totalSpacing - n255 * 255));
                pendingLineBreak = 0;
                atLineStart = true;
            } else if (controlSeq.startsWith("", position)) {
                totalConsumed += 2;
                pageContent.writeChunk(null);
                pendingLineBreak = 0;
                atLineStart = true;
            } else if (controlSeq.startsWith("", position)) {
                // The next paramValue characters after the command are copied through unchanged.
                // The count defaults to 1, is capped at 999 and is cut to the characters left; for
                // example, length 10, position 5 and a count of 8 become 4 characters, from 6 to
                // 10.
                if (!hasParam) {
                    paramValue = 1;
                } else if (paramValue > 999) {
                    paramValue = 999;
                }

                if (controlSeq.length() <= position + paramValue) {
                    paramValue = controlSeq.length() - 1 - position;
                }

                totalConsumed = totalConsumed + paramValue + 1;
                if (paramValue > 0) {
                    String textBuffer =
                            controlSeq.substring(position + 1, position + 1
                                    + paramValue);
                    // String.getBytes() with no argument uses the platform default charset, not
                    // charsetName.
                    pageContent.writeChunk(textBuffer.getBytes());
                }
            } else if (controlSeq.startsWith("", position)) {
                // inBarcode stays true while the barcode is built, so a flushPage called inside
                // this branch still closes a line that holds no counted characters.
                inBarcode = true;
                if (!hasParam) {
                    paramValue = 1;
                } else if (paramValue > 999) {
                    paramValue = 999;
                }

                // The barcode is built in its own buffer, so any exception inside the try drops
                // all of its partial bytes and leaves pageContent unchanged.
                ChunkedByteWriter barcodeOutput = new ChunkedByteWriter();
                boolean failed;
                try {
                    if (!printerProfile.initialized) {
                        // Both refusals raise SnmpException, which the catch below swallows, so an
                        // unsupported barcode prints nothing and the text after it continues.
                        throw new SnmpException(106, "Barcode is not supported.");
                    }

                    BarcodeData spec = new BarcodeData(text, dpi, layout);
                    // The barcode data is the next paramValue characters. There is no length clamp
                    // here: an overlong count throws inside the try, and that is swallowed too.
                    spec.parseData(controlSeq.substring(position + 1, position + paramValue + 1));
                    if (spec.symbologyId == 201) {
                        throw new SnmpException(106, "PDF417 is not supported.");
                    }

                    if (!atLineStart && this.pageMode == 0) {
                        pageContent.writeChunk(commands.feedNoLines());
                    }

                    // In line mode spec.ratio chooses the alignment: -1 writes noCommand, -2
                    // centres, -3 right-aligns, and zero or more sets a left margin of that value.
                    if (this.pageMode == 0) {
                        int specAlignment = spec.ratio;
                        if (specAlignment == -1) {
                            barcodeOutput.writeChunk(layout.commands.noCommand());
                        } else if (specAlignment == -2) {
                            barcodeOutput.writeChunk(layout.commands.alignCenter());
                        } else if (specAlignment == -3) {
                            barcodeOutput.writeChunk(layout.commands.alignRight());
                        } else if (specAlignment >= 0) {
                            barcodeOutput.writeChunk(layout.commands.setLeftMargin(specAlignment));
                        }
                    }

                    // The line height comes from the profile's height list at the current
                    // fontIndex; an index outside that list throws and makes the whole barcode be
                    // skipped.
                    int lineHeight = CommandBase.parseIntList(printerProfile.heightList)[fontIndex];
                    if (spec.symbologyId != 204) {
                        if (this.pageMode == 1) {
                            // In page mode an extra feed is written when the barcode is taller
                            // than a text line. The gap is narrowed to one byte.
                            int gap = spec.height - lineHeight;
                            if (gap > 0) {
                                barcodeOutput.writeChunk(new byte[]{27, 74, (byte) gap});
                            }
                        }

                        if (this.pageMode == 1 && spec.orientation % 48 == 1) {
                            barcodeOutput.writeChunk(new byte[]{});
                        }
                    }

                    CpclPrinter encoder = new CpclPrinter(codecProvider, useAlternate);
                    int symbology = spec.symbologyId;
                    // Symbology 204 takes its own path through CpclPrinter.buildQrHeader.
                    // queryStatus runs first, and encoder.pageCount is read afterwards to size the
                    // page-mode feed.
                    if (symbology == 204) {
                        encoder.queryStatus(spec.data.getBytes(charsetName),
                                spec.data.getBytes(charsetName).length, spec.width);
                        if (this.pageMode == 1) {
                            barcodeOutput.writeUnsignedByte(29);
                            barcodeOutput.writeChar('\\');
                            // The negated value is stored in an unsigned 16-bit char, which gives
                            // its two's-complement form; for example, lineHeight 24 gives -13,
                            // stored as 65523 and written as low 243 and high 255.
                            char offset = (char) -(lineHeight - 3 - 8);
                            barcodeOutput.writeUnsignedByte(offset % 256);
                            barcodeOutput.writeUnsignedByte(offset / 256);
                        }

                        byte[] dataBytes = spec.data.getBytes(charsetName);
                        int dataLength = spec.data.getBytes(charsetName).length;
                        int moduleWidth = spec.width;
                        barcodeOutput.writeChunk(
                                CpclPrinter.buildQrHeader(dataBytes, dataLength, moduleWidth, 0));
                        if (this.pageMode == 1) {
                            // 按每次最多255点分段走纸
                            int remaining = lineHeight - 3 + encoder.pageCount + 2;
                            do {
                                int step;
                                if (255 < remaining) {
                                    step = 255;
                                } else {
                                    step = remaining;
                                }
                                barcodeOutput.writeUnsignedByte(27);
                                barcodeOutput.writeChar('J');
                                barcodeOutput.writeUnsignedByte(step);
                                remaining -= step;
                            } while (remaining != 0);
                        }
                    } else {
                        byte[] symbolBytes = encoder.buildBarcode(spec.data, symbology, spec.height,
                                spec.width, spec.orientation, fontIndex);
                        // When printMode is 1, only a positive spec.ratio gives an absolute dot
                        // offset; -2, -3 and 0 or below give no positioning bytes.
                        if (printMode == 1) {
                            int specAlignment = spec.ratio;
                            int offset;
                            if (specAlignment != -2 && specAlignment != -3 && specAlignment > 0) {
                                offset = toHorizontalDots(specAlignment);
                            } else {
                                offset = 0;
                            }
                            if (offset != 0) {
                                int dataLow = offset % 256;
                                int dataHigh = offset / 256;
                                barcodeOutput.writeChunk(
                                        new byte[]{27, 36, 0, 0, 27, 92, (byte) dataLow,
                                                (byte) dataHigh});
                            }
                        }

                        barcodeOutput.writeChunk(symbolBytes);
                        // In page mode the barcode is followed by a one-line feed and a height
                        // update, and then the line is flushed at once.
                        if (this.pageMode == 1) {
                            barcodeOutput.writeChunk(new byte[]{27, 74, (byte) lineHeight});
                            this.accumulatedHeight = this.accumulatedHeight + spec.height + 1;
                            if (this.maxRowHeight < encoder.symbolLength) {
                                this.maxRowHeight = encoder.symbolLength + 1;
                            }
                            this.flushPage();
                        }

                        if (this.pageMode == 1 && spec.orientation % 48 == 2) {
                            barcodeOutput.writeChunk(new byte[]{});
                        }

                        // The encoder's own alignment is written again after the barcode, because
                        // the barcode may have set a different one.
                        if (this.alignment == 0) {
                            barcodeOutput.writeChunk(layout.commands.noCommand());
                        } else if (this.alignment == 1) {
                            barcodeOutput.writeChunk(layout.commands.alignCenter());
                        } else if (this.alignment == 2) {
                            barcodeOutput.writeChunk(layout.commands.alignRight());
                        }
                    }

                    // The left margin goes back to zero on every successful path, so a margin from
                    // spec.ratio does not carry over to later text.
                    barcodeOutput.writeChunk(layout.commands.setLeftMargin(0));
                    failed = false;
                } catch (Exception ex) {
                    inBarcode = false;
                    failed = true;
                }

                // Only a fully built barcode is appended and adds to elapsedTime.
                if (!failed) {
                    pageContent.writeChunk(barcodeOutput.toByteArray());
                    elapsedTime += layout.computeUnits(5, 1);
                }

                // The data characters are counted as consumed even when the barcode failed, so the
                // text never re-reads them as ordinary characters.
                totalConsumed += paramValue + 1;
                inBarcode = false;
                atLineStart = true;
            } else if (controlSeq.startsWith("", position)) {
                // Without a number this command consumes one character and writes nothing.
                if (!hasParam) {
                    consumedLen[0] = 1;
                    return pageContent.toByteArray();
                }

                // Parameters 0 and 1 both select font 0, 2 selects 1 and 3 selects 2. Any other
                // value throws SnmpException out of this method and out of encodeText, because
                // nothing here catches it.
                switch (paramValue) {
                    case 0:
                    case 1:
                        paramValue = 0;
                        break;
                    case 2:
                        paramValue = 1;
                        break;
                    case 3:
                        paramValue = 2;
                        break;
                    default:
                        throw new SnmpException(106, "The input value is wrong.");
                }

                this.fontIndex = paramValue;
                totalConsumed += 2;
                pageContent.writeChunk(this.commands.setFont(paramValue));
                // fontIndex is set before loadSettings, so later width and height lookups use the
                // new font.
                printerProfile.loadSettings(paramValue);
            } else if (controlSeq.startsWith("", position)) {
                totalConsumed += 2;
                if (!hasParam) {
                    paramValue = 1;
                }

                pageContent.writeChunk(commands.setUnderline(paramValue));
            } else if (controlSeq.startsWith("", position)) {
                // A missing parameter and the value 2 both write noOpCommandC; every other value
                // writes underlineOff.
                totalConsumed += 2;
                if (!hasParam) {
                    pageContent.writeChunk(commands.noOpCommandC());
                } else if (paramValue == 2) {
                    pageContent.writeChunk(commands.noOpCommandC());
                } else {
                    pageContent.writeChunk(commands.underlineOff());
                }
            } else if (controlSeq.startsWith("", position)) {
                totalConsumed += 2;
            } else if (controlSeq.startsWith("", position)) {
                // Only 1 to 4 are accepted, as height and width pairs (1,1), (2,1), (1,2) and
                // (2,2). Any other value consumes one character and writes nothing.
                ++totalConsumed;
                if (paramValue == 1) {
                    heightMultiplier = 1;
                    widthMultiplier = 1;
                } else if (paramValue == 2) {
                    heightMultiplier = 2;
                    widthMultiplier = 1;
                } else if (paramValue == 3) {
                    widthMultiplier = 2;
                    heightMultiplier = 1;
                } else if (paramValue == 4) {
                    heightMultiplier = 2;
                    widthMultiplier = 2;
                } else {
                    consumedLen[0] = 1;
                    return pageContent.toByteArray();
                }

                pageContent.writeChunk(
                        commands.setTextSize(heightMultiplier, widthMultiplier));
            } else if (controlSeq.startsWith("", position)) {
                totalConsumed += 2;
                if (!hasParam) {
                    paramValue = 1;
                }

                // This branch and the next share prevOffset and prevSpacing, so each keeps the
                // other's last value. For example, 2 here and then 3 in the next branch give
                // setScale(2,0) and then setScale(2,3). buildHeaderCommands resets both to 0.
                pageContent.writeChunk(
                        commands.setScale(paramValue, this.prevSpacing));
                this.prevOffset = paramValue;
                this.heightMultiplier = paramValue;
            } else if (controlSeq.startsWith("", position)) {
                totalConsumed += 2;
                if (!hasParam) {
                    paramValue = 1;
                }

                pageContent.writeChunk(
                        commands.setScale(this.prevOffset, paramValue));
                this.prevSpacing = paramValue;
                this.widthMultiplier = paramValue;
            } else if (controlSeq.startsWith("", position)) {
                totalConsumed += 2;
            }
        }

        // Every branch that did not return early reports the accumulated count here.
        byte[] buffer = pageContent.toByteArray();
        consumedLen[0] = totalConsumed;
        return buffer;
    }

    /**
     * 将文本转换为二进制字节码数据，同时适配不同的打印布局、编码格式和控制命令。
     *
     * @param text    需编码的文本字符串
     * @param atLineStart 是否处于一行的开头
     * @return 编码后的二进制字节数组
     * @throws SnmpException SNMP操作异常
     */
    public final byte[] encodeText(String text, boolean atLineStart) throws SnmpException {
        // Each call starts left-aligned, and the caller decides whether the text begins at the
        // start of a line.
        this.alignment = 0;
        this.atLineStart = atLineStart;
        // In line mode this limit only makes elapsedTime count an extra line for each character
        // printed at or past it; it does not wrap text.
        int maxRowWidth = toHorizontalDots(printerProfile.leftOffset);
        StringBuffer linebufsb = new StringBuffer(text);
        // In line mode the font comes from the profile's alignment field, the same field
        // buildFooterCommands passes to setFont.
        if (pageMode == 0) {
            this.fontIndex = printerProfile.alignment;
        }
        if (pageMode == 0) {
            output.writeChunk(commands.setRotation(this.codePage));
        }
        // The header, empty and footer command blocks go before the text: into output in line
        // mode, or into pageOutput in page mode.
        if (pageMode == 0) {
            output.writeChunk(this.buildHeaderCommands());
        } else {
            this.pageOutput.writeChunk(this.buildHeaderCommands());
        }
        if (pageMode == 0) {
            output.writeChunk(this.buildEmptyCommands());
        } else {
            this.pageOutput.writeChunk(this.buildEmptyCommands());
        }
        if (pageMode == 0) {
            output.writeChunk(this.buildFooterCommands());
        } else {
            this.pageOutput.writeChunk(this.buildFooterCommands());
        }
        // The loop limit is kept in a variable because inserted buffers make the text longer while
        // it is being scanned.
        int success = linebufsb.length();
        this.heightMultiplier = 1;
        this.widthMultiplier = 1;
        // rl counts the bytes written plus 8 for each tab, and feeds the final elapsedTime
        // estimate.
        int rl = 0;
        for (int index = 0; index < success; ++index) {
            char ch = linebufsb.charAt(index);
            // The code point is read as well as the char so that a surrogate pair is encoded as
            // one character; the index later skips its second half.
            int codePoint = linebufsb.codePointAt(index);
            if (ch == 10) {
                // In page mode a second line feed in a row is copied into lineOutput, so an empty
                // line is not lost when flushPage closes the line.
                if (pageMode == 1 && index > 0
                        && linebufsb.charAt(index - 1) == ch) {
                    lineOutput.writeChar(ch);
                }
                if (pageMode == 0) {
                    // If a right-align sequence left a placeholder on this line, the offset is the
                    // line width minus lineWrapPos minus pendingWidth. For example, 576 - 200 -
                    // 100 = 276 becomes bytes 20 and 1.
                    if (lineWrapPos != 0) {
                        int alignOffset =
                                toHorizontalDots(printerProfile.leftOffset) - lineWrapPos
                                        - pendingWidth;
                        if (alignOffset > 0) {
                            // The search runs backwards, so only the most recent exact zero
                            // placeholder chunk is replaced. This relies on the placeholder having
                            // been written as a chunk of its own.
                            for (int i = output.chunks.size() - 1; i >= 0; i--) {
                                byte[] chunk = (byte[]) output.chunks.elementAt(i);
                                if (chunk.length == 4 && chunk[0] == 27 && chunk[1] == 92
                                        && chunk[2] == 0 && chunk[3] == 0) {
                                    int alignLow = alignOffset % 256;
                                    int alignHigh = alignOffset / 256;
                                    output.chunks.set(i,
                                            new byte[]{27, 92, (byte) alignLow, (byte) alignHigh});
                                    break;
                                }
                            }
                            // The wrap state is cleared only when a positive offset was computed;
                            // otherwise it carries over to the next line.
                            pendingWidth = 0;
                            lineWrapPos = 0;
                        }
                    }
                    output.writeString("\n");
                } else {
                    // In page mode a line feed closes the current line through flushPage instead
                    // of writing a newline byte.
                    flushPage();
                }
                pendingLineBreak = 0;
                horizontalPos = 0;
                // A carriage return right after a line feed is skipped, so the pair counts as a
                // single line break.
                if (index < success - 1 && linebufsb.charAt(index + 1) == 13) {
                    index++;
                }
                this.atLineStart = true;
                elapsedTime += layout.computeUnits(2, 1);
                continue;
            }
            if (ch == 13) {
                // A carriage return on an empty line, or one followed by a line feed, only marks
                // the line start. Otherwise it ends the line and resets styling with the header
                // commands.
                if (pendingLineBreak == 0
                        || (index < success - 1 && linebufsb.charAt(index + 1) == 10)) {
                    this.atLineStart = true;
                    continue;
                }
                if (pageMode == 0) {
                    output.writeString("\n");
                } else {
                    lineOutput.writeString("\n");
                }
                if (pageMode == 0) {
                    output.writeChunk(this.buildHeaderCommands());
                } else {
                    lineOutput.writeChunk(this.buildHeaderCommands());
                }
                pendingLineBreak = 0;
                horizontalPos = 0;
                this.atLineStart = true;
                continue;
            }
            if (ch == 9) {
                // A tab moves to the next multiple of eight character widths. For example, with
                // width 12 the stops are every 96 dots, so position 100 moves to 192.
                int tabWidthUnits = CommandBase.parseIntList(printerProfile.widthList)[fontIndex];
                if (pageMode == 0) {
                    horizontalPos =
                            (tabWidthUnits << 3) * (horizontalPos / (tabWidthUnits << 3) + 1);
                    output.writeString("\t");
                } else {
                    columnOffset =
                            (tabWidthUnits << 3) * (columnOffset / (tabWidthUnits << 3) + 1);
                    lineOutput.writeString("\t");
                }
                rl += 8;
                continue;
            }
            // The four characters at index are skipped (three here, plus the loop increment) and
            // the buffer's text is inserted right after them. The inserted text is then scanned
            // like ordinary input, so its own sequences are processed too.
            if (linebufsb.toString().startsWith("", index)) {
                int insertPos = index + 4;
                linebufsb.insert(insertPos, layout.leftBuffer.toString());
                success = linebufsb.length();
                index += 3;
                continue;
            }
            if (linebufsb.toString().startsWith("", index)) {
                int insertPos = index + 4;
                linebufsb.insert(insertPos, layout.lineBuffer.toString());
                success = linebufsb.length();
                index += 3;
                continue;
            }
            // The sequence is parsed from two characters past index. For example, two digits
            // followed by a one-character command report 4, and with the loop increment the index
            // moves 5 characters past the start.
            if (linebufsb.toString().startsWith("", index)) {
                int[] consumedLen = new int[1];
                if (pageMode == 0) {
                    output.writeChunk(this.parseControlSequence(linebufsb.toString(), index + 2, consumedLen));
                } else {
                    lineOutput.writeChunk(this.parseControlSequence(linebufsb.toString(), index + 2, consumedLen));
                }
                index += consumedLen[0];
                continue;
            }
            // The character width comes from the profile's width list at the current fontIndex,
            // and is doubled below for wide characters.
            int fw = CommandBase.parseIntList(printerProfile.widthList)[fontIndex];
            byte bytes[];
            try {
                String bs = String.format("", codePoint);
                bytes = bs.getBytes(charsetName);
                // The index skips the second half of a surrogate pair, so supplementary characters
                // are not encoded twice.
                index += Character.charCount(codePoint) - 1;
                // When leftMargin is 65001, the encoded first byte is classified by the UTF-8
                // lead-byte ranges to find how many bytes the character has.
                if (printerProfile.leftMargin == 65001) {
                    int byteCount = 1;
                    int byteLen = bytes.length;
                    int firstByte = bytes[0];
                    if (firstByte < 0) {
                        firstByte += 256;
                    }
                    if (firstByte >= 0 && firstByte <= 127) {
                        byteCount = 1;
                    } else if (firstByte >= 0xc2 && firstByte <= 0xdf) {
                        byteCount = 2;
                    } else if (firstByte >= 0xe0 && firstByte <= 0xef) {
                        byteCount = 3;
                    } else if (firstByte >= 0xf0 && firstByte <= 0xf7) {
                        byteCount = 4;
                    } else if (firstByte >= 0xf8 && firstByte <= 0xfb) {
                        byteCount = 5;
                    } else if (firstByte >= 0xfc && firstByte <= 0xfd) {
                        byteCount = 6;
                    }
                    if (byteCount != 1 && (byteLen == byteCount || byteLen >= byteCount)) {
                        // The lead and continuation bytes are packed big-endian into an int; for
                        // example, 0xE3 0x81 0x82 becomes 0xE38182. With 5 or 6 bytes, the left
                        // shifts push the first bytes out of the 32-bit int.
                        int code = 0;
                        for (int i = 0; i < byteCount; i++) {
                            code <<= 8;
                            code += 0xff & bytes[i];
                        }
                        // 未在表中找到时按双宽字符处理
                        byteCount = 2;
                        // OidTable.codes holds pairs of a packed code and a byte count. The first
                        // match sets the width class, and a code not found there counts as double
                        // width.
                        for (int i = 0; i < OidTable.codes.length; i++) {
                            if (OidTable.codes[i][0] == code) {
                                byteCount = OidTable.codes[i][1];
                                break;
                            }
                        }
                    } else {
                        byteCount = 1;
                    }
                    charByteCount = byteCount;
                } else if (bytes.length > 1) {
                    charByteCount = 2;
                } else {
                    charByteCount = 1;
                }
                if (charByteCount != 1) {
                    fw <<= 1;
                }
            } catch (UnsupportedEncodingException e) {
                // A character whose charset is not supported is dropped, but it still counts as
                // pending text on the line.
                pendingLineBreak++;
                this.atLineStart = false;
                continue;
            }
            if (pageMode == 1) {
                // In page mode the line wraps by flushing when the next character would pass
                // pageWidth. For example, column 560 plus 12 times 2 is 584, which exceeds 576, so
                // the line is flushed and the new column starts at 24.
                int be = columnOffset + fw * heightMultiplier;
                if (be > pageWidth) {
                    flushPage();
                    columnOffset = fw * heightMultiplier;
                } else {
                    columnOffset = be;
                }
            } else {
                // In line mode only the position is tracked, and the printer wraps by itself.
                // pendingWidth adds up the width written after a right-align placeholder, and
                // falling back below lineWrapPos cancels that placeholder's state.
                horizontalPos += fw * heightMultiplier;
                if (horizontalPos >= maxRowWidth) {
                    elapsedTime += layout.computeUnits(2, 1);
                }
                if (horizontalPos < lineWrapPos) {
                    pendingWidth = 0;
                    lineWrapPos = 0;
                }
                if (lineWrapPos > 0) {
                    pendingWidth += fw * heightMultiplier;
                }
            }
            // 页面模式下按字体、行、字符宽度和缩放倍数统计字符数量
            if (pageMode == 1) {
                try {
                    int fontKey = this.fontIndex;
                    int fc = charByteCount;
                    HashMap f0Sizes = new HashMap();
                    HashMap f0wSizes = new HashMap();
                    HashMap f0whSizes = new HashMap();
                    HashMap f0whcSizes = (HashMap) this.segmentCounts.get(fontKey);
                    if (f0whcSizes == null) {
                        f0whSizes.put(heightMultiplier, 1);
                        f0wSizes.put(widthMultiplier, f0whSizes);
                        f0Sizes.put(fc, f0wSizes);
                        HashMap f0rSizes = new HashMap();
                        f0rSizes.put(this.rowIndex, f0Sizes);
                        this.segmentCounts.put(fontKey, f0rSizes);
                    } else {
                        HashMap f0rSizes = (HashMap) f0whcSizes.get(this.rowIndex);
                        if (f0rSizes == null) {
                            f0whSizes.put(heightMultiplier, 1);
                            f0wSizes.put(widthMultiplier, f0whSizes);
                            HashMap f0rcSizes = new HashMap();
                            f0rcSizes.put(fc, f0wSizes);
                            f0whcSizes.put(this.rowIndex, f0rcSizes);
                            this.segmentCounts.put(fontKey, f0whcSizes);
                        } else {
                            HashMap f0rcSizes = (HashMap) f0rSizes.get(fc);
                            if (f0rcSizes == null) {
                                f0whSizes.put(heightMultiplier, 1);
                                HashMap f0rwSizes = new HashMap();
                                f0rwSizes.put(widthMultiplier, f0whSizes);
                                f0rSizes.put(fc, f0rwSizes);
                                f0whcSizes.put(this.rowIndex, f0rSizes);
                                this.segmentCounts.put(fontKey, f0whcSizes);
                            } else {
                                HashMap f0rwSizes =
                                        (HashMap) f0rcSizes.get(widthMultiplier);
                                if (f0rwSizes == null) {
                                    HashMap f0rwhSizes = new HashMap();
                                    f0rwhSizes.put(heightMultiplier, 1);
                                    f0rcSizes.put(widthMultiplier, f0rwhSizes);
                                    f0rSizes.put(fc, f0rcSizes);
                                    f0whcSizes.put(this.rowIndex, f0rSizes);
                                    this.segmentCounts.put(fontKey, f0whcSizes);
                                } else {
                                    Integer f0rwhSize =
                                            (Integer) f0rwSizes.get(heightMultiplier);
                                    if (f0rwhSize == null) {
                                        f0rwSizes.put(heightMultiplier, 1);
                                        f0rcSizes.put(widthMultiplier, f0rwSizes);
                                        f0rSizes.put(fc, f0rcSizes);
                                        f0whcSizes.put(this.rowIndex, f0rSizes);
                                        this.segmentCounts.put(fontKey, f0whcSizes);
                                    } else {
                                        f0rwhSize = Integer.valueOf(f0rwhSize.intValue() + 1);
                                        f0rwSizes.put(heightMultiplier, f0rwhSize);
                                        f0rcSizes.put(widthMultiplier, f0rwSizes);
                                        f0rSizes.put(fc, f0rcSizes);
                                        f0whcSizes.put(this.rowIndex, f0rSizes);
                                        this.segmentCounts.put(fontKey, f0whcSizes);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure while updating the nested maps, such as an unexpected value
                    // type, is rethrown as SnmpException with code 106.
                    throw new SnmpException(106, e.getMessage());
                }
            }
            // The encoded bytes are written one at a time, and each byte also adds one to rl.
            for (int i = 0; i < bytes.length; i++) {
                rl++;
                if (pageMode == 0) {
                    output.writeByte(bytes[i]);
                } else {
                    lineOutput.writeByte(bytes[i]);
                }
            }
            // pendingLineBreak counts the characters on the current line; line feeds and accepted
            // carriage returns set it back to zero.
            pendingLineBreak++;
            this.atLineStart = false;
        }
        if (pendingLineBreak != 0) {
            pendingLineBreak = 0;
        }
        // The return value is output's content only, so text encoded in page mode is left in
        // lineOutput and pageOutput.
        elapsedTime += layout.computeUnits(1, rl);
        return output.toByteArray();
    }

    /**
     * 构建打印头命令，用于重置打印机状态并返回字节数组形式的头命令数据。
     *
     * @return 包含打印头命令的字节数组
     * @throws SnmpException 当命令构建失败时抛出
     */
    public final byte[] buildHeaderCommands() throws SnmpException {
        Vector v = new Vector();
        int p = 0;
        // Clearing these fields makes the next scale sequence in parseControlSequence combine with
        // zero instead of an earlier value.
        this.prevOffset = 0;
        this.prevSpacing = 0;
        byte[] setScale = commands.setScale(0, 0);
        // Each reset command is included only if the command set returns non-null; their lengths
        // are summed so that one array of the exact size can be filled in order.
        if (setScale != null) {
            v.addElement(setScale);
            p += setScale.length;
        }
        byte[] noCommand = commands.noCommand();
        if (noCommand != null) {
            v.addElement(noCommand);
            p += noCommand.length;
        }
        byte[] setEnAlign = commands.alignLeft();
        if (setEnAlign != null) {
            v.addElement(setEnAlign);
            p += setEnAlign.length;
        }
        byte[] setBold = commands.boldOff();
        if (setBold != null) {
            v.addElement(setBold);
            p += setBold.length;
        }
        byte[] setUnderline = commands.underlineOff();
        if (setUnderline != null) {
            v.addElement(setUnderline);
            p += setUnderline.length;
        }
        byte[] setReverse = commands.setReverseOff();
        if (setReverse != null) {
            v.addElement(setReverse);
            p += setReverse.length;
        }
        byte[] result = new byte[p];
        int j = 0;
        for (int i = 0; i < v.size(); i++) {
            byte[] b = (byte[]) v.elementAt(i);
            for (int k = 0; k < b.length; k++) {
                result[j++] = b[k];
            }
        }
        return result;
    }

    /**
     * 构建一个空的命令字节数组，用于在必要时返回无动作的命令序列。
     *
     * @return 包含空命令的字节数组
     */
    public final byte[] buildEmptyCommands() {
        // With nothing added to the vector, this always returns a zero-length array.
        Vector v = new Vector();
        int p = 0;
        byte[] result = new byte[p];
        int j = 0;
        for (int i = 0; i < v.size(); i++) {
            byte[] b = (byte[]) v.elementAt(i);
            for (int k = 0; k < b.length; k++) {
                result[j++] = b[k];
            }
        }
        return result;
    }

    /**
     * 构建打印设置命令（移动单位、行距、字体、代码页等）。
     *
     * @return 包含设置命令的字节数组
     */
    public final byte[] buildFooterCommands() {
        ChunkedByteWriter bcw = new ChunkedByteWriter();
        PrinterCommands cmd = commands;
        // Motion units are set first, because the later spacing values are converted to dots.
        byte[] setMotionUnit = cmd.setMotionUnits(layout.scaleY, layout.scaleX);
        bcw.writeChunk(setMotionUnit);
        int lineSpace = toVerticalDots(printerProfile.recLineSpacing);
        byte[] setLineSpace = this.commands.setLineSpacing(lineSpace);
        bcw.writeChunk(setLineSpace);
        // A font or code-table command that throws SnmpException is left out, and the rest of the
        // footer is still built.
        try {
            byte[] selectFontA = commands.setFont(printerProfile.alignment);
            bcw.writeChunk(selectFontA);
        } catch (SnmpException e) {
        }
        try {
            byte[] selectCodeTable = commands.setRightSpacing(printerProfile.barcodeType);
            bcw.writeChunk(selectCodeTable);
        } catch (SnmpException e) {
        }
        // The upside-down command is chosen only when all three bits of 0x103 are set in printMode
        // and printLog is empty. For example, 0x1FF qualifies, while 0x101 does not.
        if ((printerProfile.printMode & 0x103) == 0x103 && printerProfile.printLog.size() == 0) {
            bcw.writeChunk(commands.enableUpsideDown());
        } else {
            bcw.writeChunk(commands.disableUpsideDown());
        }
        // leftMargin 932 selects code page 1, and 65001 selects code page 8 followed by
        // noOpCommand; any other value writes no code-page command.
        if (printerProfile.leftMargin == 932) {
            byte[] setCodePage = commands.setCodePage(1);
            bcw.writeChunk(setCodePage);
        } else if (printerProfile.leftMargin == 65001) {
            bcw.writeChunk(commands.setCodePage(8));
            byte[] noCommand = commands.noOpCommand();
            bcw.writeChunk(noCommand);
        }
        if (printerProfile.lineSpace == 2) {
            bcw.writeChunk(commands.noOpCommandC());
        }
        return bcw.toByteArray();
    }

    /**
     * 将属性值位图数据转换为字节数组，生成打印机可执行的命令。
     *
     * @param bmpValue 属性值对象，包含位图数据和宽度信息
     * @param defaultPosition 默认位置值
     * @return 生成的字节数组，包含所有打印机命令；获取位图失败时返回 null
     */
    public final byte[] buildBitmapCommand(AttributeValue bmpValue, int defaultPosition) {
        int width = bmpValue.width;
        // Each image row takes (width + 7) / 8 bytes; for example, width 100 gives 13.
        int xParam = (width + 7) / 8;
        int height = bmpValue.height;
        // Division binds tighter than the shift, so this is ceil(height / 32) times 4; for
        // example, height 50 gives 8.
        int yParam = (height + 31) / 32 << 2;
        int barcodeWidth = width * layout.heightMultiplier;
        byte[] result = null;
        byte[] bmpInternal = null;
        try {
            // A null result or an SnmpException from fetching the bits makes the method return
            // null without building any bytes.
            bmpInternal = bmpValue.mono.getPaddedBits();
            if (bmpInternal == null) {
                return null;
            }
        } catch (SnmpException e) {
            return null;
        }
        Vector v = new Vector();
        int p = 0;
        byte[] byteArray = {29, 42, (byte) xParam, (byte) yParam};

        v.addElement(byteArray);
        p += byteArray.length;
        v.addElement(bmpInternal);
        p += bmpInternal.length;
        int feedVal = yParam * 8 - (toVerticalDots(printerProfile.lineWidth) - 3);
        int feedCount = feedVal / 255;
        for (int loop = 0; loop < feedCount; loop++) {
            byte[] feedBytes = {};
            v.addElement(feedBytes);
            p += feedBytes.length;
        }
        byte[] feedBytes = {};
        v.addElement(feedBytes);
        p += feedBytes.length;
        // The offset rules match encodeBarcodePage and apply only when printMode is 1; an offset
        // of zero writes no positioning bytes.
        if (this.printMode == 1) {
            int alignmentOffset = 0;
            if (this.alignment == 1) {
                alignmentOffset = (pageWidth - barcodeWidth) / 2;
            } else if (this.alignment == 2) {
                alignmentOffset = pageWidth - barcodeWidth;
            } else if (bmpValue.alignment == -2) {
                alignmentOffset = (pageWidth - barcodeWidth) / 2;
            } else if (bmpValue.alignment == -3) {
                alignmentOffset = pageWidth - barcodeWidth;
            } else if (bmpValue.alignment > 0) {
                alignmentOffset = bmpValue.alignment;
            } else {
                alignmentOffset = defaultPosition;
            }
            if (alignmentOffset != 0) {
                int dataLow = alignmentOffset % 256;
                int dataHigh = alignmentOffset / 256;
                byte[] dataBytes = {27, 36, 0, 0, 27, 92, (byte) dataLow,
                        (byte) dataHigh};
                v.addElement(dataBytes);
                p += dataBytes.length;
            }
        }
        // The print and closing commands are appended unconditionally, after the optional
        // positioning. All the parts are then copied into one array in the order they were added.
        byte[] endBytes = {29, 47, 0};
        v.addElement(endBytes);
        p += endBytes.length;
        byte[] rasterTerm = {29, 76, 0, 0};
        v.addElement(rasterTerm);
        p += rasterTerm.length;
        result = new byte[p];
        int j = 0;
        for (int i = 0; i < v.size(); i++) {
            byte[] b = (byte[]) v.elementAt(i);
            for (int loop = 0; loop < b.length; loop++) {
                result[j++] = b[loop];
            }
        }
        return result;
    }

    /**
     * 打印页面
     *
     * @param attribute: 属性值对象
     * @return: 打印命令字节数组
     * @throws SnmpException: Snmp异常
     */
    public final byte[] buildPrintCommands(AttributeValue attribute) throws SnmpException {
        // Without the bitmap flag and with a low-density profile, the image is printed strip by
        // strip through encodeBarcodePage. The direction and print-area header goes in as a
        // per-strip prefix instead of being written to output directly.
        if (!attribute.useBmp && printerProfile.lowDensity) {
            ChunkedByteWriter pageHeader = new ChunkedByteWriter();
            // printMode 1 enables the alignment offsets in the image encoders for the length of
            // this call; the finally block sets it back to 0.
            this.printMode = 1;
            pageWidth = printerProfile.alignMode != 1 && printerProfile.alignMode != 3
                    ? toVerticalDots(printerProfile.barcodeParams[3])
                    : toHorizontalDots(printerProfile.barcodeParams[2]);
            try {
                if (printerProfile.alignMode == 1) {
                    byte[] printDirection = {27, 84, 0};
                    pageHeader.writeChunk(printDirection);
                } else if (printerProfile.alignMode == 2) {
                    pageHeader.writeChunk(new byte[]{});
                } else if (printerProfile.alignMode == 3) {
                    pageHeader.writeChunk(new byte[]{});
                } else if (printerProfile.alignMode == 4) {
                    pageHeader.writeChunk(new byte[]{});
                }
                int leftValue = toHorizontalDots(printerProfile.barcodeParams[0]);
                int topValue = toVerticalDots(printerProfile.barcodeParams[1]);
                int rightValue = toHorizontalDots(printerProfile.barcodeParams[2]);
                int bottomValue = toVerticalDots(printerProfile.barcodeParams[3]);

                // The print-area command packs four dot values, each little-endian; for example, a
                // right edge of 576 becomes bytes 64 and 2.
                byte[] printArea = new byte[]{27, 87, (byte) (leftValue % 256),
                        (byte) (leftValue / 256), (byte) (topValue % 256), (byte) (topValue / 256),
                        (byte) (rightValue % 256), (byte) (rightValue / 256),
                        (byte) (bottomValue % 256), (byte) (bottomValue / 256)};
                pageHeader.writeChunk(printArea);
                // Both paths start images at the horizontal dot value of zero unless an alignment
                // overrides it.
                int defaultPosition = toHorizontalDots(0);
                byte[] temp = encodeBarcodePage(attribute, defaultPosition,
                        toVerticalDots(0), pageHeader);
                if (temp != null) {
                    output.writeChunk(temp);
                }
                byte[] printData = {27, 74, 0};
                output.writeChunk(printData);
            } catch (Exception ex) {
                throw new SnmpException(106, ex.getMessage());
            } finally {
                this.pageMode = 0;
                this.printMode = 0;
            }
            // The returned bytes are all of output, including whatever earlier calls had already
            // written to it.
            return output.toByteArray();

        }
        printMode = 1;
        pageWidth = printerProfile.alignMode != 1 && printerProfile.alignMode != 3
                ? toVerticalDots(printerProfile.barcodeParams[3])
                : toHorizontalDots(printerProfile.barcodeParams[2]);
        // This path writes the direction and print area straight to output, then the image, and
        // then a zero-dot feed.
        try {
            if (printerProfile.alignMode == 1) {
                byte temp[] = {27, 84, 0};
                output.writeChunk(temp);
            } else if (printerProfile.alignMode == 2) {
                output.writeChunk(new byte[]{});
            } else if (printerProfile.alignMode == 3) {
                output.writeChunk(new byte[]{});
            } else if (printerProfile.alignMode == 4) {
                output.writeChunk(new byte[]{});
            }

            int leftValue = toHorizontalDots(printerProfile.barcodeParams[0]);
            int topValue = toVerticalDots(printerProfile.barcodeParams[1]);
            int rightValue = toHorizontalDots(printerProfile.barcodeParams[2]);
            int bottomValue = toVerticalDots(printerProfile.barcodeParams[3]);

            byte[] temp3 =
                    {27, 87, (byte) (leftValue % 256), (byte) (leftValue / 256), (byte) (topValue % 256),
                            (byte) (topValue / 256), (byte) (rightValue % 256), (byte) (rightValue / 256),
                            (byte) (bottomValue % 256), (byte) (bottomValue / 256)};
            output.writeChunk(temp3);
            int defaultPosition = toHorizontalDots(0);
            byte[] imageCommands = null;
            // The bitmap flag selects buildQrCommands; without it, buildMultiBitmapCommands is
            // used. A null result from either adds nothing.
            if (!attribute.useBmp) {
                imageCommands = buildMultiBitmapCommands(attribute, defaultPosition);
            } else {
                imageCommands = buildQrCommands(attribute, defaultPosition);
            }
            if (imageCommands != null) {
                output.writeChunk(imageCommands);
            }
            output.writeChunk(new byte[]{27, 74, 0});
        } catch (Exception ex) {
            throw new SnmpException(106, ex.getMessage());
        } finally {
            this.pageMode = 0;
            this.printMode = 0;
        }
        return output.toByteArray();
    }

    /**
     * 根据指定的属性值和默认位置构建多字节位图命令集合。
     *
     * @param attribute 属性值对象，包含位图数据和宽度信息
     * @param defaultPosition 默认位置值
     * @return 包含生成的命令字节数据的数组；获取条带失败时返回 null
     */
    public final byte[] buildMultiBitmapCommands(AttributeValue attribute, int defaultPosition) {
        int width = attribute.width;
        // As in the other image encoders, the alignment width uses layout.heightMultiplier.
        int barcodeWidth = width * layout.heightMultiplier;
        ArrayList stripImages = null;
        try {
            stripImages = (ArrayList) attribute.mono.getStrips();
        } catch (SnmpException ex) {
            return null;
        }
        int alignmentOffset = 0;
        if (printMode == 1) {
            if (this.alignment == 1) {
                alignmentOffset = (pageWidth - barcodeWidth) / 2;
            } else if (this.alignment == 2) {
                alignmentOffset = pageWidth - barcodeWidth;
            } else if (attribute.alignment == -2) {
                alignmentOffset = (pageWidth - barcodeWidth) / 2;
            } else if (attribute.alignment == -3) {
                alignmentOffset = pageWidth - barcodeWidth;
            } else if (attribute.alignment > 0) {
                alignmentOffset = attribute.alignment;
            } else {
                alignmentOffset = defaultPosition;
            }
        }
        Vector v = new Vector();
        int p = 0, i = 0;
        // Only the first strip's feed subtracts the line width; later strips feed a flat 24 dots.
        // For example, with an adjustment of 17, three strips feed 17, 24 and 24.
        int alignmentHeightAdjust = 24 - (toVerticalDots(printerProfile.lineWidth) - 3);
        for (i = 0; i < stripImages.size(); i++) {
            byte[] mData = (byte[]) stripImages.get(i);
            int mode = 3;
            // The header's size byte is the strip length divided by 24, narrowed to one byte, with
            // the mode fixed at 3.
            int mh = mData.length / 24;
            byte[] imageHeader = new byte[]{29, 42, (byte) mh, (byte) mode};
            v.addElement(imageHeader);
            p += 4;
            byte[] rasterBitImage = mData;
            v.addElement(rasterBitImage);
            p += rasterBitImage.length;
            byte[] feedBytes = new byte[3];
            if (i == 0) {
                feedBytes[0] = 27;
                feedBytes[1] = 74;
                feedBytes[2] = (byte) alignmentHeightAdjust;
            } else {
                feedBytes[0] = 27;
                feedBytes[1] = 74;
                feedBytes[2] = 24;
            }
            v.addElement(feedBytes);
            p += feedBytes.length;
            // With a non-zero offset, every strip is repositioned from absolute zero before it
            // prints.
            if (alignmentOffset != 0) {
                int dataLow = alignmentOffset % 256;
                int dataHigh = alignmentOffset / 256;
                byte[] positionBytes = new byte[]{27, 36, 0, 0, 27, 92, (byte) dataLow,
                        (byte) dataHigh};
                v.addElement(positionBytes);
                p += positionBytes.length;
            }
            byte[] printBytes = new byte[]{29, 47, 0};
            v.addElement(printBytes);
            p += printBytes.length;
        }
        // The closing command is appended once after all strips. An empty strip list still yields
        // a result that holds only these four bytes.
        byte[] endBytes = new byte[]{29, 76, 0, 0};
        v.addElement(endBytes);
        p += endBytes.length;
        byte[] result = new byte[p];
        int j = 0;
        for (i = 0; i < v.size(); i++) {
            byte[] b = (byte[]) v.elementAt(i);
            for (int loop = 0; loop < b.length; loop++) {
                result[j++] = b[loop];
            }
        }
        return result;
    }

    /**
     * 构建一个包含控制命令的字节码数组，用于图像数据配置或传输操作。
     *
     * @param bmpValue 属性值对象，包含图像配置和相关数据
     * @param defaultPosition 默认位置值，控制图像输出的位置
     * @return 包含生成的命令字节的数组；获取图像失败时返回 null
     */
    public final byte[] buildQrCommands(AttributeValue bmpValue, int defaultPosition) {
        byte[] result = null;
        byte[] bmpInternal = null;
        int width = bmpValue.width;
        int height = bmpValue.height;

        int barcodeWidth = width * layout.heightMultiplier;
        try {
            // With no bitmap set, bmpInternal stays null and the method returns null.
            if (bmpValue.bmp != null) {
                bmpInternal = bmpValue.bmp.encode1Bit(0, false);
                // Encoded data over 384 KiB (393216 bytes) raises SnmpException, which is caught
                // below and turned into a null result.
                if (bmpInternal.length > 384 * 1024) {
                    throw new SnmpException(114, 206);
                }
            }
            if (bmpInternal == null) {
                return null;
            }
        } catch (SnmpException e) {
            return null;
        }
        ChunkedByteWriter bcw = new ChunkedByteWriter();
        byte[] headerBytes = new byte[]{29, 40, 76, 5, 0, 48, 81, 67, 76, 82};

        bcw.writeChunk(headerBytes);
        bcw.writeChunk(bmpInternal);
        // 高度最低按21点计算
        if (height < 21) {
            height = 21;
        }
        // Unlike the strip encoders, this adjustment is the line width in dots minus 3, without
        // subtracting it from 24.
        int alignmentHeightAdjust = toVerticalDots(printerProfile.lineWidth) - 3;
        int feedVal = height - alignmentHeightAdjust;
        int feedCount = feedVal / 255;
        for (int loop = 0; loop < feedCount; loop++) {
            byte[] feedBytes = new byte[]{};
            bcw.writeChunk(feedBytes);
        }
        byte[] lastFeedBytes = new byte[]{};
        bcw.writeChunk(lastFeedBytes);
        if (printMode == 1) {
            int alignmentOffset = 0;
            if (this.alignment == 1) {
                alignmentOffset = (pageWidth - barcodeWidth) / 2;
            } else if (this.alignment == 2) {
                alignmentOffset = pageWidth - barcodeWidth;
            } else if (bmpValue.alignment == -2) {
                alignmentOffset = (pageWidth - barcodeWidth) / 2;
            } else if (bmpValue.alignment == -3) {
                alignmentOffset = pageWidth - barcodeWidth;
            } else if (bmpValue.alignment > 0) {
                alignmentOffset = bmpValue.alignment;
            } else {
                alignmentOffset = defaultPosition;
            }
            if (alignmentOffset != 0) {
                int dataLow = alignmentOffset % 256;
                int dataHigh = alignmentOffset / 256;
                byte[] positionBytes = new byte[]{27, 36, 0, 0, 27, 92, (byte) dataLow,
                        (byte) dataHigh};
                bcw.writeChunk(positionBytes);
            }
        }
        byte[] printBytes =
                new byte[]{29, 40, 76, 6, 0, 48, 85, 48, 48, 1, 1};
        bcw.writeChunk(printBytes);
        // For images at least 21 dots tall this equals the adjustment. Shorter images reduce it by
        // the padding; for example, height 10 with an adjustment of 7 gives 7 - 11 = -4.
        int feedRemain = alignmentHeightAdjust - (height - bmpValue.height);
        // A positive remainder is fed forward as a single byte. A negative one becomes a two-byte
        // two's-complement value with high byte 0xFF; for example, -4 gives 252 and 255, which
        // holds only for values from -255 to -1.
        if (feedRemain > 0) {
            byte[] feedBytes = new byte[]{27, 74, (byte) feedRemain};
            bcw.writeChunk(feedBytes);
        } else if (feedRemain < 0) {
            byte[] reverseFeed = {29, 92, (byte) (feedRemain + 256), -1};
            bcw.writeChunk(reverseFeed);
        }
        byte[] endBytes = new byte[]{29, 76, 0, 0};
        bcw.writeChunk(endBytes);
        result = bcw.toByteArray();
        return result;
    }

    public String charsetName;
    public ReceiptPrinter printerProfile;
    public PrinterCommands commands;
    public BaseTransport codecProvider;
    public boolean useAlternate;
    public int dpi;
    public int rowIndex;
    public int codePage;
    public String text;
    public PrintState layout;
    public ChunkedByteWriter output;
    /**
     * This counts the characters on the current line since the last break; it is not a flag, and
     * several branches test it for zero.
     */
    public int pendingLineBreak;
    /**
     * True after a line break, feed, image or barcode; it controls whether a bare feed is written
     * before block output.
     */
    public boolean atLineStart;
    /**
     * 0 is left, 1 centre and 2 right, as set by parseControlSequence and read by positioning and
     * the image encoders.
     */
    public int alignment;
    /**
     * These hold the last two values given to setScale, so each scale sequence keeps the other's
     * value.
     */
    public int prevOffset;
    public int prevSpacing;
    public int heightMultiplier;
    public int widthMultiplier;
    /**
     * Receives the header, empty and footer blocks of encodeText when pageMode is 1.
     */
    public ChunkedByteWriter pageOutput;
    /**
     * flushPage replaces the last element with the finished lineOutput and appends a fresh one, so
     * the list must hold at least one element before page mode starts.
     */
    public List pages;
    /**
     * The line being built in page mode; flushPage ends it with a feed and starts a new one.
     */
    public ChunkedByteWriter lineOutput;
    /**
     * 0 writes text to output; 1 buffers lines in lineOutput and measures them through
     * segmentCounts.
     */
    public int pageMode;
    /**
     * When 1, the image encoders and flushPage add horizontal positioning; buildPrintCommands sets
     * it only for the length of its call.
     */
    public int printMode;
    /**
     * Index of the chunk in lineOutput that flushPage overwrites with a centring or right-aligning
     * position command.
     */
    public int pageLineCount;
    public int accumulatedHeight;
    /**
     * Dot width used so far on the current page-mode line; flushPage reads it as the line width
     * for alignment.
     */
    public int columnOffset;
    public int maxRowHeight;
    /**
     * Dot position of the current line in line mode, advanced by characters and tab stops.
     */
    public int horizontalPos;
    /**
     * Position where a right-align placeholder was written; pendingWidth adds up the width printed
     * after it until the next line feed.
     */
    public int lineWrapPos;
    public int pendingWidth;
    /**
     * Extra dots added to the closing feed of each flushed line, except for a line that holds only
     * a barcode.
     */
    public int bottomMargin;
    public int fontIndex;
    public int pageWidth;
    public int charByteCount;
    /**
     * Running sum of layout.computeUnits estimates for the operations encoded so far.
     */
    public long elapsedTime;
    /**
     * Per-line statistics keyed by font, row, width class, width multiplier and height multiplier;
     * flushPage reads them to choose the line height and then resets them.
     */
    public HashMap segmentCounts;
    public boolean inBarcode;

    public PrinterCommandEncoder(PrinterCommands cmds, BaseTransport transport, boolean useAlternate) {
        // Every field starts at a neutral value, and only the command set, output buffer,
        // transport and flag come from the arguments. layout, pages, lineOutput, pageOutput and
        // segmentCounts remain null, so configure must run before any dot conversion, and the
        // page-mode buffers must be set before pageMode 1 is used.
        this.output = null;
        this.commands = null;
        this.layout = null;
        this.pendingLineBreak = 0;
        this.atLineStart = false;
        this.alignment = 0;
        this.prevOffset = 0;
        this.prevSpacing = 0;
        this.pageOutput = null;
        this.pages = null;
        this.lineOutput = null;
        this.pageMode = 0;
        this.printMode = 0;
        this.pageLineCount = 0;
        this.accumulatedHeight = 0;
        this.columnOffset = 0;
        this.maxRowHeight = 0;
        this.horizontalPos = 0;
        this.lineWrapPos = 0;
        this.pendingWidth = 0;
        this.inBarcode = false;
        this.fontIndex = 0;
        this.pageWidth = 0;
        this.charsetName = "";
        this.codecProvider = null;
        this.useAlternate = false;
        this.elapsedTime = 0L;
        this.commands = cmds;
        this.output = new ChunkedByteWriter();
        this.codecProvider = transport;
        this.useAlternate = useAlternate;
    }

    /**
     * 将传入的值按指定的显示密度（DPI）缩放后，转换为点阵数量的整数值。
     *
     * @param value 待转换的数值
     * @return 转换后的点阵数量（整型）
     */
    public final int toHorizontalDots(int value) {
        // The scaling is delegated to layout with the configured dpi, so a call before configure
        // dereferences a null layout.
        return this.layout.scaleHorizontal(this.dpi, 1, value);
    }

    /**
     * 将输入的垂直尺寸值转换为对应的点数，用于打印内容时的垂直方向尺寸适配。
     *
     * @param dimensionValue 待转换的垂直尺寸值
     * @return 转换后的垂直方向像素数
     */
    public final int toVerticalDots(int dimensionValue) {
        // Same as the horizontal conversion, but along the vertical axis.
        return this.layout.scaleVertical(this.dpi, 1, dimensionValue);
    }

    /**
     * 根据当前对齐方式和行内容宽度构建居中或右对齐的定位命令。
     *
     * @param lineWidth 行内容宽度
     * @return 用于定位的字节数组；左对齐或宽度不大于0时返回 null
     */
    public final byte[] buildPositionCommand(int lineWidth) {
        // Only centre and right alignment with a positive width produce a command. For example,
        // pageWidth 576 and width 176 centre at 200 (bytes 200 and 0), or right-align at 400
        // (bytes 144 and 1).
        if (lineWidth > 0) {
            if (this.alignment == 1) {
                int position = (pageWidth - lineWidth) / 2;
                int posLow = position % 256;
                int posHigh = position / 256;
                byte[] temp = {27, 36, 0, 0, 27, 92, (byte) posLow, (byte) posHigh};
                return temp;
            }
            if (this.alignment == 2) {
                int position = pageWidth - lineWidth;
                int posLow = position % 256;
                int posHigh = position / 256;
                byte[] temp = {27, 36, 0, 0, 27, 92, (byte) posLow, (byte) posHigh};
                return temp;
            }
        }
        return null;
    }

    /**
     * 配置打印机编码器的基本参数。
     *
     * @param density    打印机密度值
     * @param codeTableID 打印机所使用的代码页ID，用于区分不同的字符集
     * @param text       文本参数
     * @param layout     打印布局配置对象，包含打印内容的布局信息
     * @param charsetName 字符集名称，用于确定当前文本的字符编码方案
     */
    public final void configure(int density, int codeTableID, String text, PrintState layout,
            String charsetName) {
        // Stores the density, code page, text, layout and charset that the later encoding calls
        // read; each call replaces the previous values.
        this.dpi = density;
        this.codePage = codeTableID;
        this.text = text;
        this.layout = layout;
        this.charsetName = charsetName;
    }

    /**
     * 将页面缓冲区的数据刷新到输出流中，并处理相关状态更新。
     */
    public final void flushPage() {
        // The line width is captured before columnOffset is cleared, so the alignment command
        // below uses the width of the line just finished.
        int posY = this.columnOffset;
        // A line is closed only when characters were counted, or when a barcode is being placed at
        // line start; otherwise the call changes nothing.
        if (this.segmentCounts.size() > 0
                || (this.atLineStart && this.inBarcode)) {
            if (this.maxRowHeight < this.columnOffset) {
                this.maxRowHeight = this.columnOffset;
            }
            int splist = 1;
            // This finds the largest width multiplier used on the line, with a minimum of 1.
            for (Iterator fit = this.segmentCounts.keySet().iterator(); fit.hasNext(); ) {
                Integer fi = (Integer) fit.next();
                HashMap rowSizes = (HashMap) this.segmentCounts.get(fi);
                for (Iterator rit = rowSizes.keySet().iterator(); rit.hasNext(); ) {
                    Integer ri = (Integer) rit.next();
                    HashMap f0rSizes = (HashMap) rowSizes.get(ri);
                    for (Iterator rc = f0rSizes.keySet().iterator(); rc.hasNext(); ) {
                        Integer rci = (Integer) rc.next();
                        HashMap f0rcwh = (HashMap) f0rSizes.get(rci);
                        for (Iterator fc = f0rcwh.keySet().iterator(); fc.hasNext(); ) {
                            Integer f0rcwhi = (Integer) fc.next();
                            if (splist < f0rcwhi.intValue()) {
                                splist = f0rcwhi.intValue();
                            }
                        }
                    }
                }
            }
            int fixCount = splist;
            // The closing feed is three dots per extra multiplier step plus bottomMargin. For
            // example, multiplier 2 and margin 6 give 9. For a barcode line the margin is taken
            // out, giving 3. The value is narrowed to one byte.
            int fixHeight = fixCount * 3 - 3 + this.bottomMargin;
            if (this.atLineStart && this.inBarcode) {
                fixHeight -= this.bottomMargin;
            }
            byte fix[] = {27, 74, (byte) fixHeight};
            this.lineOutput.writeChunk(fix);

            // The finished line replaces the last element of pages, so pages must not be empty
            // here.
            this.pages.set(this.pages.size() - 1, this.lineOutput);
            this.columnOffset = 0;
            int maxHeight = 24;
            int rmax = 1;
            int[] heightList = CommandBase.parseIntList(printerProfile.heightList);
            // rmax becomes the largest product of a font's line height and a width multiplier on
            // the line, and it is added to accumulatedHeight below.
            for (Iterator fit = this.segmentCounts.keySet().iterator(); fit.hasNext(); ) {
                Integer fi = (Integer) fit.next();
                HashMap rowSizes = (HashMap) this.segmentCounts.get(fi);
                for (Iterator rit = rowSizes.keySet().iterator(); rit.hasNext(); ) {
                    Integer ri = (Integer) rit.next();
                    HashMap f0rSizes = (HashMap) rowSizes.get(ri);
                    for (Iterator rc = f0rSizes.keySet().iterator(); rc.hasNext(); ) {
                        Integer rci = (Integer) rc.next();
                        HashMap f0rcSizes = (HashMap) f0rSizes.get(rci);
                        for (Iterator fc = f0rcSizes.keySet().iterator(); fc.hasNext(); ) {
                            Integer fci = (Integer) fc.next();
                            int lh = heightList[fi.intValue()];
                            if (rmax < lh * fci.intValue()) {
                                maxHeight = lh;
                                rmax = lh * fci.intValue();
                            }
                        }
                    }
                }
            }
            this.lineOutput.chunks.set(0, new byte[]{});
            // When printMode is 1, the chunk at pageLineCount is replaced by a centring or
            // right-aligning position command if the alignment calls for one.
            if (this.printMode == 1) {
                byte[] positionCmd = this.buildPositionCommand(posY);
                if (positionCmd != null) {
                    this.lineOutput.chunks.set(this.pageLineCount, positionCmd);
                }
            }

            // The statistics are cleared so that the next line's characters are measured from
            // nothing.
            this.segmentCounts = new HashMap();
            this.accumulatedHeight += rmax;
            this.lineOutput = new ChunkedByteWriter();
            this.pages.add(this.lineOutput);

            // Each new line begins with a zero-dot feed at chunk 0. When printMode is 1, a zero
            // positioning chunk follows at index 1.
            this.lineOutput.writeChunk(new byte[]{27, 74, 0});
            if (this.printMode == 1) {
                this.lineOutput.writeChunk(new byte[]{27, 36, 0, 0, 27, 92, 0, 0});
            }
        }
    }
}
