package com.fenvetix.cswiper;

final class SwipeSignalDecoder {

    private static int maxOutputBytes_ = 193;

    private static int outputBufferBytes_ = 200;

    static char[] decodeSamples(final short[] rawSamples, final int origSampleCount, final int mode, final int maxOutputBytes) {
        // This is stored in a static field, so the bit limit used further down comes from the
        // latest call, not from a value fixed per class.
        SwipeSignalDecoder.maxOutputBytes_ = maxOutputBytes;
        final char[] output_ = new char[SwipeSignalDecoder.outputBufferBytes_];
        int sampleCount = origSampleCount;
        short[] samples;
        // Only the last 70559 samples are kept. Longer captures drop their oldest samples, so the
        // decode always works on the tail of the recording.
        if (origSampleCount > 70559) {
            sampleCount = 70559;
            final int pos = origSampleCount - sampleCount;
            samples = new short[70559];
            int i = 0;
            while (i < 70559) {
                samples[i] = rawSamples[i + pos];
                i++;
            }
        } else {
            samples = new short[sampleCount];
            int i = 0;
            while (i < sampleCount) {
                samples[i] = rawSamples[i];
                i++;
            }
        }
        final byte[] peaks = new byte[sampleCount];
        final byte[] edges = new byte[sampleCount];
        // The bit buffer holds 200 * 8 = 1600 bits. A maxOutputBytes above 200 can never reach its
        // own limit, and collection stops when this capacity is full.
        final int outputBitsCapacity = SwipeSignalDecoder.outputBufferBytes_ << 3;
        final byte[] outputBitBuffer = new byte[outputBitsCapacity];
        int outputBitBufferLength = 0;
        int i = 0;
        while (i < SwipeSignalDecoder.outputBufferBytes_) {
            output_[i] = 0;
            i++;
        }

        final int[] s = new int[sampleCount];
        final double[] v1 = new double[sampleCount];
        final double[] d1 = new double[sampleCount];
        final double[] v2 = new double[sampleCount];
        final double[] d2 = new double[sampleCount];

        // Backward pass: find where the signal energy rises and then falls off again
        int sILP = 0;
        double sIHP = 0.0;
        int sIState = 0;
        int sIStart = 0;
        // The pass starts 4 samples before the end because the filter reads w1+4. It runs backward
        // and needs 1000 consecutive samples with mean power of at least 1e6, then 1200
        // consecutive samples at or below 90000. If that never happens, sIStart stays 0.
        int w1 = sampleCount - 1 - 4;
        while (w1 >= 0) {
            v2[w1] = 5.02414229943037e-05 * samples[w1] - 0.000100482845988607 * samples[w1 + 2] + 5.02414229943037e-05 * samples[w1 + 4] - (-3.81946184925032 * v2[w1 + 1] + 5.62701536633424 * v2[w1 + 2] + -3.7811746503032 * v2[w1 + 3] + 0.980052508206337 * v2[w1 + 4]);
            d2[w1] = v2[w1] * v2[w1];
            sIHP += d2[w1];
            // This keeps a sliding sum of the last 80 squared filter outputs, so v is the mean
            // power over at most 80 samples. Near the end of the array the window is shorter but
            // is still divided by 80.
            if (w1 + 80 < sampleCount) {
                sIHP -= d2[w1 + 80];
            }
            final double v = sIHP / 80.0;
            if (sIState == 0) {
                if (v >= 1000000.0) {
                    sILP += 1;
                    if (sILP >= 1000) {
                        sIState = 1;
                        sILP = 0;
                    }
                } else {
                    sILP = 0;
                }
            } else if (sIState == 1) {
                if (v <= 90000.0) {
                    sILP += 1;
                    if (sILP >= 1200) {
                        sIStart = w1;
                        break;
                    }
                } else {
                    sILP = 0;
                }
            }
            w1--;
        }

        // The search starts at least 100 samples in, and never more than 61740 samples before the
        // end. For 70559 samples it starts at 70559 - 61740 = 8819, unless the energy pass found a
        // later start.
        int pStart = 100;
        if (sampleCount > 61840) {
            pStart = sampleCount - 61740;
        }
        if (pStart < sIStart) {
            pStart = sIStart;
        }

        double sum = 0.0;
        int pLittleDipEnd = pStart;

        // Samples pStart+700 up to pStart+1140 form a 440-sample baseline. Their average power is
        // computed once, when w2 reaches pEnd.
        int pStart2 = pStart + 700;
        int pEnd = pStart2 + 440;
        int w2 = pStart + 4;
        while (w2 < sampleCount) {
            v1[w2] = 5.02414229943037e-05 * samples[w2] - 0.000100482845988607 * samples[w2 - 2] + 5.02414229943037e-05 * samples[w2 - 4] - (-3.81946184925032 * v1[w2 - 1] + 5.62701536633424 * v1[w2 - 2] + -3.7811746503032 * v1[w2 - 3] + 0.980052508206337 * v1[w2 - 4]);
            d1[w2] = v1[w2] * v1[w2];
            if (w2 == pEnd) {
                i = pStart2;
                while (i < w2) {
                    sum += d1[i];
                    i++;
                }
                sum /= 440.0;
            }
            // The trigger needs power above 40 times the baseline and above 3e6. Decoding then
            // begins 704 samples later, or at the end of the capture if that comes first, and the 5
            // samples just before that point are zeroed. If no sample triggers, pLittleDipEnd stays
            // at pStart.
            if (w2 > pEnd && d1[w2] > sum * 40.0 && d1[w2] > 3000000.0) {
                pLittleDipEnd = Math.min(w2 + 700 + 4, sampleCount);
                i = pLittleDipEnd - 5;
                while (i < pLittleDipEnd) {
                    samples[i] = 0;
                    i++;
                }
                break;
            }
            w2++;
        }

        // Mode 1 clips every sample to the two rails. It then flips isolated one-sample and
        // two-sample excursions back, and marks each level change as a rising (1) or falling (2)
        // edge.
        if (mode == 1) {
            int index = pLittleDipEnd;
            while (index < sampleCount) {
                if (samples[index] >= 0) {
                    samples[index] = 32767;
                } else {
                    samples[index] = -32768;
                }
                index++;
            }
            index = pLittleDipEnd + 1;
            while (index < sampleCount - 1) {
                repairSpikes(samples, index, 3);
                index++;
            }
            index = pLittleDipEnd + 1;
            while (index < sampleCount - 2) {
                repairSpikes(samples, index, 4);
                index++;
            }
            int pos = pLittleDipEnd;
            while (pos < sampleCount) {
                if (samples[pos] > samples[pos - 1]) {
                    edges[pos] = 1;
                    // Together with pos++, this step skips 4 samples, so two marked edges are
                    // always at least 5 samples apart.
                    pos += 5 - 1;
                } else if (samples[pos - 1] > samples[pos]) {
                    edges[pos] = 2;
                    pos += 5 - 1;
                }
                pos++;
            }
        } else if (mode == 2) {
            final PeakFinder pf16 = new PeakFinder();
            final PeakFinder pf27 = new PeakFinder();
            int state = 0;
            int pos = pLittleDipEnd;
            // The scan stops 110 samples before the end so that findPeak, which reads up to
            // o+len+2, stays inside the array.
            while (pos < sampleCount - 110) {
                pf16.findPeak(samples, pos, 16);
                pf27.findPeak(samples, pos, 27);
                final int o16 = pf16.offset;
                final int o27 = pf27.offset;
                final int p16 = pf16.peakValue;
                final int p27 = pf27.peakValue;
                // An offset of 0 from the 27-sample window means no peak of at least 5000 was
                // found, and decoding of edges stops there.
                if (o27 == 0) {
                    break;
                } else if (o16 == o27) {
                    pos += o16;
                    // In modes 2 and 3, edge types strictly alternate, starting with a rising
                    // edge.
                    if (state == 1) {
                        edges[pos] = 2;
                        state = 2;
                    } else {
                        edges[pos] = 1;
                        state = 1;
                    }
                } else if (o16 > 0) {
                    // When the 16-sample window disagrees with the 27-sample one, the later peak
                    // is preferred if the early one is weak. Weak means below 20000 and below 20%
                    // of the other peak or of the previous sample, with each threshold clamped to
                    // 5000..20000.
                    if (p16 < 20000 && (p16 < scaleThreshold(p27, 0.2) || p16 < scaleThreshold(samples[pos - 1], 0.2))) {
                        pos += o27;
                        if (state == 1) {
                            edges[pos] = 2;
                            state = 2;
                        } else {
                            edges[pos] = 1;
                            state = 1;
                        }
                    } else {
                        pos += o16;
                        if (state == 1) {
                            edges[pos] = 2;
                            state = 2;
                        } else {
                            edges[pos] = 1;
                            state = 1;
                        }
                    }
                } else if (o27 > 0) {
                    pos += o27;
                    if (state == 1) {
                        edges[pos] = 2;
                        state = 2;
                    } else {
                        edges[pos] = 1;
                        state = 1;
                    }
                }
                pos++;
            }
        } else if (mode == 3) {
            // Mode 3 looks for peaks in the absolute first difference, so steep transitions of
            // either sign become positive peaks. s[0] stays 0.
            int index = 1;
            while (index < sampleCount) {
                s[index] = Math.abs(samples[index] - samples[index - 1]);
                index++;
            }
            final PeakFinder pf16 = new PeakFinder();
            final PeakFinder pf27 = new PeakFinder();
            int state = 0;
            int pos = pLittleDipEnd;
            while (pos < sampleCount - 110) {
                pf16.findPeak(s, pos, 16);
                pf27.findPeak(s, pos, 27);
                final int o16 = pf16.offset;
                final int o27 = pf27.offset;
                final int p16 = pf16.peakValue;
                final int p27 = pf27.peakValue;
                if (o27 == 0) {
                    break;
                } else if (o16 == o27) {
                    pos += o16;
                    if (state == 1) {
                        edges[pos] = 2;
                        state = 2;
                    } else {
                        edges[pos] = 1;
                        state = 1;
                    }
                } else if (o16 > 0) {
                    // These ratios are looser than in mode 2: 30% of the longer-window peak, or
                    // 50% of the previous difference.
                    if (p16 < 20000 && (p16 < scaleThreshold(p27, 0.3) || p16 < scaleThreshold(s[pos - 1], 0.5))) {
                        pos += o27;
                        if (state == 1) {
                            edges[pos] = 2;
                            state = 2;
                        } else {
                            edges[pos] = 1;
                            state = 1;
                        }
                    } else {
                        pos += o16;
                        if (state == 1) {
                            edges[pos] = 2;
                            state = 2;
                        } else {
                            edges[pos] = 1;
                            state = 1;
                        }
                    }
                } else if (o27 > 0) {
                    pos += o27;
                    if (state == 1) {
                        edges[pos] = 2;
                        state = 2;
                    } else {
                        edges[pos] = 1;
                        state = 1;
                    }
                }
                pos++;
            }
        } else if (mode == 4) {
            final double[] y1 = new double[sampleCount];
            final double[] dy2y = new double[sampleCount];
            final double[] absDiffY = new double[sampleCount];
            final double[] z1 = new double[sampleCount];
            final double[] z2 = new double[sampleCount];
            final double[] z3 = new double[sampleCount];
            final double[] od = new double[sampleCount];
            // Samples before the decode start are zeroed so the 8th-order filter starts from
            // silence rather than from the preamble.
            i = 0;
            while (i < pLittleDipEnd) {
                samples[i] = (short) 0;
                i++;
            }
            // The filter reads 8 samples back, so the first 8 outputs stay 0.
            i = 8;
            while (i < sampleCount) {
                y1[i] = 5.6153572214e-05 * samples[i] + 0.000449228577710000 * samples[i - 1] + 0.001572300021984 * samples[i - 2] + 0.003144600043967 * samples[i - 3] + 0.003930750054959 * samples[i - 4] + 0.003144600043967 * samples[i - 5] + 0.001572300021984 * samples[i - 6] + 0.000449228577710000 * samples[i - 7] + 5.6153572214e-05 * samples[i - 8] - (-4.355808286466951 * y1[i - 1] + 8.818291617321238 * y1[i - 2] + -10.652441899879769 * y1[i - 3] + 8.326165573036315 * y1[i - 4] + -4.286901445233071 * y1[i - 5] + 1.414001912920507 * y1[i - 6] + -0.272318832763285 * y1[i - 7] + 0.023386675551722 * y1[i - 8]);
                i++;
            }
            i = 0;
            while (i < sampleCount - 2) {
                dy2y[i] = y1[i + 2] - y1[i];
                i++;
            }
            i = 0;
            while (i < sampleCount) {
                absDiffY[i] = Math.abs(dy2y[i]);
                i++;
            }
            // A sample is marked when its magnitude is not exceeded by the samples 3 to 5 away on
            // either side. After a mark, the next 8 samples cannot be marked.
            int refractoryRemaining = 8;
            i = 9;
            while (i < sampleCount - 8 - 1) {
                if (refractoryRemaining == 0) {
                    if (absDiffY[i] - absDiffY[i - 3] >= 0.0 && absDiffY[i] - absDiffY[i - 4] >= 0.0 && absDiffY[i] - absDiffY[i - 5] >= 0.0 && absDiffY[i] - absDiffY[i + 3] >= 0.0 && absDiffY[i] - absDiffY[i + 4] >= 0.0 && absDiffY[i] - absDiffY[i + 5] >= 0.0) {
                        z1[i] = 1.0;
                        refractoryRemaining = 8;
                    }
                }
                if (refractoryRemaining > 0) {
                    refractoryRemaining--;
                }
                i++;
            }
            i = 0;
            while (i < sampleCount) {
                z2[i] = z1[i] * dy2y[i];
                i++;
            }

            // When two marked values in a row have the same sign, the earlier one is cleared. The
            // sign test uses the int-truncated value, so a marker whose magnitude is below 1 never
            // clears its predecessor.
            int resetInd = 0;
            int prevInd = 0;
            i = 0;
            while (i < sampleCount) {
                if (z2[i] > 0.0) {
                    z3[i] = z2[i];
                    if (resetInd > 0) {
                        z3[prevInd] = 0.0;
                    }
                    resetInd = (int) z3[i];
                    prevInd = i;
                } else if (z2[i] < 0.0) {
                    z3[i] = z2[i];
                    if (resetInd < 0) {
                        z3[prevInd] = 0.0;
                    }
                    resetInd = (int) z3[i];
                    prevInd = i;
                }
                i++;
            }

            // Each surviving marker sets a level of +32700 or -32700 that holds until the next
            // marker, turning the markers into a square wave.
            int odScale = 0;
            i = 0;
            while (i < sampleCount) {
                if (z3[i] > 0.0) {
                    odScale = 32700;
                } else if (z3[i] < 0.0) {
                    odScale = -32700;
                }
                od[i] = odScale;
                i++;
            }
            i = 0;
            while (i < sampleCount) {
                samples[i] = (short) od[i];
                i++;
            }

            i = pLittleDipEnd;
            while (i < sampleCount) {
                if (samples[i] > samples[i - 1]) {
                    edges[i] = 1;
                    i += 5 - 1;
                } else if (samples[i - 1] > samples[i]) {
                    edges[i] = 2;
                    i += 5 - 1;
                }
                i++;
            }
        }

        // The bar start is the 11th rising edge from the decode start. With fewer than 11 rising
        // edges it is the first rising edge, and with none it is index 0.
        int risingEdges = 0;
        int barStartIndex = 0;
        i = pLittleDipEnd;
        while (i < sampleCount) {
            if (edges[i] == 1) {
                risingEdges++;
            }
            if (risingEdges == 1 && barStartIndex == 0) {
                barStartIndex = i;
            } else if (risingEdges == 11) {
                barStartIndex = i;
                break;
            }
            i++;
        }
        peaks[barStartIndex] = 1;

        int meLastEdge = 1;
        int meLastPeakSample = barStartIndex;
        int idx = 0;
        int idx2 = 0;
        int meCurrentPeakSample = barStartIndex + 1;
        // Each gap is measured to the next edge, searching 5 to 87 samples ahead. The scan stops
        // 88 samples before the end so that search stays in bounds.
        while (meCurrentPeakSample < sampleCount - 88) {
            if (edges[meCurrentPeakSample] != 0) {
                idx = meCurrentPeakSample - meLastPeakSample;
                int nextEdge = meCurrentPeakSample + 5;
                while (nextEdge < meCurrentPeakSample + 88) {
                    if (edges[nextEdge] != 0) {
                        break;
                    }
                    nextEdge++;
                }
                idx2 = nextEdge - meCurrentPeakSample;
                // A gap of 28 or more samples to the next edge ends this labelling phase. Gaps
                // under 16.5 samples count as short.
                if (idx2 >= 27.5) {
                    if (idx < 16.5) {
                        if (meLastEdge == 1) {
                            peaks[meCurrentPeakSample] = 2;
                            peaks[meCurrentPeakSample + idx] = 1;
                        } else if (meLastEdge == 2) {
                            peaks[meCurrentPeakSample] = 1;
                            peaks[meCurrentPeakSample + idx] = 2;
                        }
                    } else {
                        if (meLastEdge == 1) {
                            peaks[meLastPeakSample + idx / 2] = 2;
                            peaks[meCurrentPeakSample] = 1;
                        } else if (meLastEdge == 2) {
                            peaks[meLastPeakSample + idx / 2] = 1;
                            peaks[meCurrentPeakSample] = 2;
                        }
                    }
                    break;
                }
                if (idx + idx2 >= 27.5) {
                    // A combined span of 28 to 38 samples is treated as one cell, with the label
                    // placed on the longer side. A span of 39 to 54 samples gets a mid-cell label
                    // at idx/2. A span of 55 or more ends the phase.
                    if (idx + idx2 >= 27.5 && idx + idx2 < 38.5) {
                        if (idx >= idx2) {
                            if (meLastEdge == 1) {
                                peaks[meLastPeakSample + idx / 2] = 2;
                                peaks[meCurrentPeakSample] = 1;
                            } else if (meLastEdge == 2) {
                                peaks[meLastPeakSample + idx / 2] = 1;
                                peaks[meCurrentPeakSample] = 2;
                            }
                            meLastPeakSample = meCurrentPeakSample;
                        } else {
                            if (meLastEdge == 1) {
                                peaks[meCurrentPeakSample] = 2;
                                meLastEdge = 2;
                            } else if (meLastEdge == 2) {
                                peaks[meCurrentPeakSample] = 1;
                                meLastEdge = 1;
                            }
                            meLastPeakSample = meCurrentPeakSample;
                        }
                        meCurrentPeakSample = nextEdge - 1;
                    } else if (idx + idx2 >= 38.5 && idx + idx2 < 55.0) {
                        if (meLastEdge == 1) {
                            peaks[meLastPeakSample + idx / 2] = 2;
                            peaks[meCurrentPeakSample] = 1;
                        } else if (meLastEdge == 2) {
                            peaks[meLastPeakSample + idx / 2] = 1;
                            peaks[meCurrentPeakSample] = 2;
                        }
                        meLastPeakSample = meCurrentPeakSample;
                        meCurrentPeakSample = nextEdge - 1;
                    } else if (idx + idx2 >= 55.0) {
                        if (idx < 16.5) {
                            if (meLastEdge == 1) {
                                peaks[meCurrentPeakSample] = 2;
                                peaks[meCurrentPeakSample + idx] = 1;
                            } else if (meLastEdge == 2) {
                                peaks[meCurrentPeakSample] = 1;
                                peaks[meCurrentPeakSample + idx] = 2;
                            }
                        } else if (idx < 27.5) {
                            if (meLastEdge == 1) {
                                peaks[meLastPeakSample + idx / 2] = 2;
                                peaks[meCurrentPeakSample] = 1;
                            } else if (meLastEdge == 2) {
                                peaks[meLastPeakSample + idx / 2] = 1;
                                peaks[meCurrentPeakSample] = 2;
                            }
                        }
                        break;
                    }
                } else {
                    // A combined span under 27.5 samples labels both this edge and the next one
                    // found, then resumes from the next one.
                    if (meLastEdge == 1) {
                        peaks[meCurrentPeakSample] = 2;
                        peaks[nextEdge] = 1;
                    } else if (meLastEdge == 2) {
                        peaks[meCurrentPeakSample] = 1;
                        peaks[nextEdge] = 2;
                    }
                    meLastPeakSample = nextEdge;
                    meCurrentPeakSample = nextEdge;
                }
            }
            meCurrentPeakSample++;
        }

        int snPeakSample = 0;
        byte snPeakValue = 0;
        int snLookingForEdge = 2;
        int snLastEdge = barStartIndex;
        int snInterEdgeGap = 0;
        idx = barStartIndex + 1;
        // This finds the first edge pair whose combined span is at least 28 samples. Bits are read
        // from that edge on, expecting the edge direction opposite to the edge found there.
        while (idx < sampleCount - 88) {
            if (edges[idx] != 0) {
                idx2 = idx - snLastEdge;
                int nextEdge = idx + 5;
                while (nextEdge < idx + 88) {
                    if (edges[nextEdge] != 0) {
                        break;
                    }
                    nextEdge++;
                }
                snInterEdgeGap = nextEdge - idx;
                if (idx2 + snInterEdgeGap >= 27.5) {
                    snPeakSample = nextEdge;
                    snPeakValue = peaks[snPeakSample];
                    final byte snEdge = edges[snPeakSample];
                    if (snEdge == 2) {
                        snLookingForEdge = 1;
                    } else {
                        snLookingForEdge = 2;
                    }
                    break;
                }
                snLastEdge = idx;
                idx = nextEdge - 1;
            }
            idx++;
        }
        // Each sample carrying the chosen peak label yields one bit: 0 when its edge matches the
        // expected direction, 1 otherwise. Collection stops at maxOutputBytes * 8 bits. With no
        // label found, snPeakValue is 0 and every unlabelled sample matches.
        idx = snPeakSample + 1;
        while (idx < sampleCount) {
            if (peaks[idx] == snPeakValue) {
                if (edges[idx] == snLookingForEdge) {
                    if (outputBitBufferLength < outputBitsCapacity) {
                        outputBitBuffer[outputBitBufferLength] = 0;
                        outputBitBufferLength++;
                        if (outputBitBufferLength == SwipeSignalDecoder.maxOutputBytes_ << 3) {
                            break;
                        }
                    }
                } else if (outputBitBufferLength < outputBitsCapacity) {
                    outputBitBuffer[outputBitBufferLength] = 1;
                    outputBitBufferLength++;
                    if (outputBitBufferLength == SwipeSignalDecoder.maxOutputBytes_ << 3) {
                        break;
                    }
                }
                idx += 5 - 1;
            }
            idx++;
        }

        // Pack the collected bits MSB-first into output characters
        int outputLength = 0;
        int outputByte = 0;
        int maskBits = 128;
        int n = 0;
        while (n < outputBitBufferLength) {
            if (maskBits == 128) {
                // A new output byte is counted when its first bit is written, so a partial last
                // byte is kept. For example, 10 bits give 2 characters, and the second holds its 2
                // bits in the top positions.
                outputLength++;
            }
            if (outputBitBuffer[n] > 0) {
                output_[outputByte] = (char) (output_[outputByte] | maskBits);
            }
            maskBits >>= 1;
            if (maskBits == 0) {
                maskBits = 128;
                outputByte++;
            }
            n++;
        }

        // Only the bytes that received bits are returned. With no bits, the result is an empty
        // array.
        final char[] out = new char[outputLength];
        System.arraycopy(output_, 0, out, 0, outputLength);
        return out;
    }

    /**
     * The caller's index ranges keep idx-1 through idx+2 within the array. Types other than 3 and
     * 4 change nothing.
     */
    private static void repairSpikes(final short[] samples, final int idx, final int type) {
        if (type < 3) {
            return;
        }
        if (type == 3) {
            // A single sample on the opposite rail from both neighbours is set to match them.
            if (samples[idx - 1] <= -32768 && samples[idx] >= 32767 && samples[idx + 1] <= -32768) {
                samples[idx] = -32768;
                return;
            }
            if (samples[idx - 1] >= 32767 && samples[idx] <= -32768 && samples[idx + 1] >= 32767) {
                samples[idx] = 32767;
                return;
            }
        } else if (type == 4) {
            // Two samples on the opposite rail, between two samples on the same rail, are both set
            // to match the outer pair.
            if (samples[idx - 1] <= -32768 && samples[idx] >= 32767 && samples[idx + 1] >= 32767 && samples[idx + 2] <= -32768) {
                samples[idx] = -32768;
                samples[idx + 1] = -32768;
                return;
            }
            if (samples[idx - 1] >= 32767 && samples[idx] <= -32768 && samples[idx + 1] <= -32768 && samples[idx + 2] >= 32767) {
                samples[idx] = 32767;
                samples[idx + 1] = 32767;
            }
        }
    }

    /**
     * The result is always in 5000..20000. For example, 30000 * 0.2 = 6000 is kept, 10000 * 0.2 =
     * 2000 becomes 5000, and 120000 * 0.2 becomes 20000.
     */
    private static int scaleThreshold(final int average, final double scale) {
        int scaledAverage = (int) (average * scale);
        if (scaledAverage >= 20000) {
            scaledAverage = 20000;
        } else if (scaledAverage < 5000) {
            scaledAverage = 5000;
        }
        return scaledAverage;
    }

    static final class PeakFinder {

        /**
         * This searches o+5 to o+len-1 for the largest value of at least 5000 that is not below
         * its 3 previous samples and is strictly above its 3 next samples. Ties keep the later
         * index. With no such value, offset is 0 and peakValue is 5000.
         */
        public final void findPeak(final int[] samples, final int o, final int len) {
            int peakSampleIndex = o;
            final int start = o + 5;
            int maxInPeak = 5000;
            int k = start;
            while (k < o + len) {
                if (samples[k] >= maxInPeak && samples[k] >= samples[k - 1] && samples[k] >= samples[k - 2] && samples[k] >= samples[k - 3] && samples[k] > samples[k + 1] && samples[k] > samples[k + 2] && samples[k] > samples[k + 3]) {
                    maxInPeak = samples[k];
                    peakSampleIndex = k;
                }
                k++;
            }
            offset = peakSampleIndex - o;
            peakValue = maxInPeak;
        }

        /**
         * This is the same search over 16-bit samples. The running maximum is a short, so the peak
         * value never exceeds 32767.
         */
        public final void findPeak(final short[] samples, final int o, final int len) {
            int peakSampleIndex = o;
            final int start = o + 5;
            short maxInPeak = 5000;
            int k = start;
            while (k < o + len) {
                if (samples[k] >= maxInPeak && samples[k] >= samples[k - 1] && samples[k] >= samples[k - 2] && samples[k] >= samples[k - 3] && samples[k] > samples[k + 1] && samples[k] > samples[k + 2] && samples[k] > samples[k + 3]) {
                    maxInPeak = samples[k];
                    peakSampleIndex = k;
                }
                k++;
            }

            offset = peakSampleIndex - o;
            peakValue = maxInPeak;
        }

        int offset = 0;
        int peakValue = 0;
    }

    static final class ChecksumTable {
        private static final char[] table = {0, 7, 14, 9, 28, 27, 18, 21, 56, 63, 54, 49, 36, 35, 42, 45, 112, 119, 126, 121, 108, 107, 98, 101, 72, 79, 70, 65, 84, 83, 90, 93, 224, 231, 238, 233, 252, 251, 242, 245, 216, 223, 214, 209, 196, 195, 202, 205, 144, 151, 158, 153, 140, 139, 130, 133, 168, 175, 166, 161, 180, 179, 186, 189, 199, 192, 201, 206, 219, 220, 213, 210, 255, 248, 241, 246, 227, 228, 237, 234, 183, 176, 185, 190, 171, 172, 165, 162, 143, 136, 129, 134, 147, 148, 157, 154, 39, 32, 41, 46, 59, 60, 53, 50, 31, 24, 17, 22, 3, 4, 13, 10, 87, 80, 89, 94, 75, 76, 69, 66, 111, 104, 97, 102, 115, 116, 125, 122, 137, 142, 135, 128, 149, 146, 155, 156, 177, 182, 191, 184, 173, 170, 163, 164, 249, 254, 247, 240, 229, 226, 235, 236, 193, 198, 207, 200, 221, 218, 211, 212, 105, 110, 103, 96, 117, 114, 123, 124, 81, 86, 95, 88, 77, 74, 67, 68, 25, 30, 23, 16, 5, 2, 11, 12, 33, 38, 47, 40, 61, 58, 51, 52, 78, 73, 64, 71, 82, 85, 92, 91, 118, 113, 120, 127, 106, 109, 100, 99, 62, 57, 48, 55, 34, 37, 44, 43, 6, 1, 8, 15, 26, 29, 20, 19, 174, 169, 160, 167, 178, 181, 188, 187, 150, 145, 152, 159, 138, 141, 132, 131, 222, 217, 208, 215, 194, 197, 204, 203, 230, 225, 232, 239, 250, 253, 244, 243};

        /**
         * Each character is combined by XOR with the running value and looked up in the 256-entry
         * table. This requires every character to be below 256, or the index leaves the table. A
         * length of 0 returns 0.
         */
        public static char checksum(final char[] array, final int length) {
            char checksum = 0;
            int i = 0;
            while (i < length) {
                checksum = table[checksum ^ array[i]];
                i++;
            }
            return checksum;
        }
    }
}
