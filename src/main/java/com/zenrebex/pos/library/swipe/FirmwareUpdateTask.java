/*
 * Sends a firmware file to the device through the controller's blue manager: it drops a fixed
 * 45056-byte header, announces the remaining length, sends the body in 800-byte blocks plus a
 * shorter tail, then sends the body's SHA-256 digest. Each step's result map is checked under key
 * "0000", and the handler gets 1070 for file errors, 1072 for "0001" and 1075 for "0002", which
 * ends the run. Progress goes to the controller after each full block and at the end, and success
 * posts an UpdateCompleteTask to the handler. The busy flag is set on entry and cleared before
 * each return and in each catch.
 */
package com.zenrebex.pos.library.swipe;

import app.pos.protocol.CharUtils;
import app.pos.protocol.DigestUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

public class FirmwareUpdateTask implements Runnable {

    public final SwipeController controller;

    public final String filePath;

    /**
     * The file is opened only when run executes, so a bad path surfaces as handler message 1070
     * rather than as a constructor error.
     */
    public FirmwareUpdateTask(SwipeController controller, String firmwarePath) {
        this.controller = controller;
        this.filePath = firmwarePath;
    }

    @Override
    public void run() {
        long startTime = System.currentTimeMillis();
        SwipeController.setBusy(controller, true);
        FileInputStream fis = null;
        long skip;
        try {
            fis = new FileInputStream(filePath);
            // available() on the freshly opened stream is taken as the file size, and the header
            // length is later subtracted from it to size the body buffer.
            int totalLength = fis.available();
            // 跳过文件前 45056 字节
            skip = fis.skip(45056);
            // A short skip means the stream could not be moved past the header; the stream is
            // closed, 1070 sent and busy cleared before returning.
            if (skip != 45056) {
                closeQuietly(fis);
                SwipeController.getHandler(controller).sendEmptyMessage(1070);
                SwipeController.setBusy(controller, false);
                return;
            }
            byte[] content = new byte[totalLength - 45056];
            // A single read must fill the whole buffer; a short read is treated as a file error,
            // the same as a short skip.
            int length = fis.read(content);
            if (length != totalLength - skip) {
                closeQuietly(fis);
                SwipeController.getHandler(controller).sendEmptyMessage(1070);
                SwipeController.setBusy(controller, false);
                return;
            }
            fis.close();
            int block = 800;
            // Splits the body into full blocks and a remainder, e.g. 2050 bytes gives cycle 2 and
            // last 450: blocks at offsets 0 and 800, then a 450-byte tail at offset 1600.
            int cycle = length / block;
            int last = length % block;
            CharUtils.logDebugMessage("CAFSwipeController", "updateFirmware block = " + block);
            CharUtils.logDebugMessage("CAFSwipeController", "updateFirmware fileSize = " + length);
            CharUtils.logDebugMessage("CAFSwipeController", "updateFirmware cycle = " + cycle);
            CharUtils.logDebugMessage("CAFSwipeController", "updateFirmware last = " + last);
            Map<String, String> updateResult = SwipeController.getBlueManager(controller).updateFirmwareStart(length);
            // Only "0001" and "0002" stop the update; any other value, including a missing key,
            // lets it continue, and the same rule is applied after every later call.
            String updateRet = updateResult.get("0000");
            if ("0001".equals(updateRet)) {
                SwipeController.getHandler(controller).sendEmptyMessage(1072);
                SwipeController.setBusy(controller, false);
                return;
            } else if ("0002".equals(updateRet)) {
                SwipeController.getHandler(controller).sendEmptyMessage(1075);
                SwipeController.setBusy(controller, false);
                return;
            }
            byte[] cycle_block = new byte[block];
            boolean needResponse;
            for (int i = 0; i < cycle; i++) {
                CharUtils.logDebugMessage("CAFSwipeController", "updateFirmware cycle_block i = " + i);
                int offset = i * block;
                CharUtils.logDebugMessage("CAFSwipeController", "updateFirmware cycle_block offset = " + offset);
                System.arraycopy(content, offset, cycle_block, 0, block);
                // Every full block asks for a response, so the measured time below covers the
                // whole call for that block.
                needResponse = true;
                CharUtils.logDebugMessage("CAFSwipeController", "updateFirmware needResponse = " + needResponse);
                long responseTime = System.currentTimeMillis();
                Map<String, String> blockResultMap = SwipeController.getBlueManager(controller).updateFirmwareDown(needResponse, offset, cycle_block);

                responseTime = System.currentTimeMillis() - responseTime;
                // 记录单块的响应耗时
                SwipeController.setTransferredBytes(responseTime);
                CharUtils.logDebugMessage("CAFSwipeController", "updateFirmware (updatefirmware_response_time) = " + SwipeController.getTransferredBytes());
                String ret = blockResultMap.get("0000");
                if ("0001".equals(ret)) {
                    SwipeController.getHandler(controller).sendEmptyMessage(1072);
                    SwipeController.setBusy(controller, false);
                    return;
                } else if ("0002".equals(ret)) {
                    SwipeController.getHandler(controller).sendEmptyMessage(1075);
                    SwipeController.setBusy(controller, false);
                    return;
                }
                // Logged only; the progress actually reported is computed on the next line.
                double times = CharUtils.divide2(offset + last, length + 256, 2);
                CharUtils.logDebugMessage("CAFSwipeController", "level version 2 :" + times);
                double f = CharUtils.divide2(offset, length + 256, 2);
                // Progress is the block's starting offset over length + 256, so the first call
                // reports 0 and, for a 2050-byte body, the second reports about 800/2306 ≈ 0.35.
                SwipeController.callUpdateFirmwareProgress(controller, (float) f);
            }
            // The tail follows the same stop rules, but no progress is reported for it.
            if (last > 0) {
                CharUtils.logDebugMessage("CAFSwipeController", "updateFirmware last_block offset = " + ((cycle * block) + last));
                byte[] last_block = new byte[last];
                int offset = cycle * block;
                System.arraycopy(content, offset, last_block, 0, last);
                Map<String, String> blockMap = SwipeController.getBlueManager(controller).updateFirmwareDown(true, offset, last_block);
                String ret = blockMap.get("0000");
                if ("0001".equals(ret)) {
                    SwipeController.getHandler(controller).sendEmptyMessage(1072);
                    SwipeController.setBusy(controller, false);
                    return;
                } else if ("0002".equals(ret)) {
                    SwipeController.getHandler(controller).sendEmptyMessage(1075);
                    SwipeController.setBusy(controller, false);
                    return;
                }
            }
            double times = CharUtils.divide2(cycle * block + last, length + 256, 2);
            CharUtils.logDebugMessage("CAFSwipeController", "level version 2 :" + times);
            // The digest covers only the body after the header, the same bytes that were sent in
            // blocks.
            byte[] checksum = DigestUtils.digest(content, "SHA-256");
            Map<String, String> checksumResultMap = SwipeController.getBlueManager(controller).updateFirmwareHash(checksum);
            String ret = checksumResultMap.get("0000");
            if ("0001".equals(ret)) {
                SwipeController.getHandler(controller).sendEmptyMessage(1072);
                SwipeController.setBusy(controller, false);
                return;
            } else if ("0002".equals(ret)) {
                SwipeController.getHandler(controller).sendEmptyMessage(1075);
                SwipeController.setBusy(controller, false);
                return;
            }
            times = CharUtils.divide2(cycle * block + last, length + 256, 2);
            CharUtils.logDebugMessage("CAFSwipeController", "level version 3 :" + times);
            // The final value still divides by length + 256, so it stays below 1, e.g. 2050/2306 ≈
            // 0.89.
            double f = CharUtils.divide2(cycle * block + last, length + 256, 2);
            SwipeController.callUpdateFirmwareProgress(controller, (float) f);
            long endTime = System.currentTimeMillis();
            CharUtils.logDebugMessage("CAFSwipeController", "升级总时长为:" + ((endTime - startTime) / 1000) + "S");
            // Completion runs on the handler's thread rather than on this one.
            SwipeController.getHandler(controller).post(new UpdateCompleteTask(this));
            SwipeController.setBusy(controller, false);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            SwipeController.getHandler(controller).sendEmptyMessage(1070);
            SwipeController.setBusy(controller, false);
        } catch (IOException e) {
            e.printStackTrace();
            // The stream may already be open, or may already be closed if the read succeeded;
            // closeQuietly handles both and also tolerates null.
            closeQuietly(fis);
            SwipeController.getHandler(controller).sendEmptyMessage(1070);
            SwipeController.setBusy(controller, false);
        }
    }

    /**
     * Closes a stream on early exits while ignoring null and any close error, so the caller's
     * failure message is still sent.
     */
    private static void closeQuietly(FileInputStream fis) {
        if (fis == null) {
            return;
        }
        try {
            fis.close();
        } catch (IOException ignored) {
        }
    }
}
