/*
 * Loads a firmware image from disk, discards its first 44 KiB, and sends the rest to the card
 * reader through the controller's Bluetooth manager. The sequence is a start call with the payload
 * size, then 800-byte blocks tagged with their offsets, then any shorter tail block, then a
 * SHA-256 digest of the payload. Each device reply is checked by the value under key "0000":
 * "0001" stops the run with message 1072 and "0002" stops it with 1075. File problems post 1070.
 * On success, a FirmwareUpdateDoneTask is posted to the controller's handler.
 */
package com.rentevan.pos.library.cardswipe;

import com.rentevan.pos.library.util.CharUtils;
import com.rentevan.pos.library.util.DigestUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

/**
 * Performs one complete upload per run; it holds no state of its own beyond the controller and the
 * path.
 */
class FirmwareUpdateTask implements Runnable {


    /**
     * Supplies the handler, the bluetoothManager, the isTransfering flag, the static progressBytes
     * and the progress callback used below.
     */
    final SwipeController controller;
    final String path;
    FirmwareUpdateTask(SwipeController swipeController, String path) {
        controller = swipeController;
        this.path = path;
    }

    @Override
    public void run() {

        long startTime, endTime;
        startTime = System.currentTimeMillis();
        // Raised before the file is opened; the reply-code, success and IOException paths all
        // lower it again before returning.
        controller.isTransfering = true;
        //读取文件为二进制数组
        int cycle;
        int last;
        byte[] contentArray;

        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(path);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            controller.handler.sendEmptyMessage(1070);
            controller.isTransfering = false;
            return;
        }
        try {
            // On a freshly opened FileInputStream this is the full file length, and it is used
            // here as the file size.
            int available = inputStream.available();
            // Skips the 45056-byte leading region; a shorter file makes skip return less, so the
            // run ends with 1070.
            long skipLen = inputStream.skip(44 * 1024);
            if (skipLen != 44 * 1024) {
                inputStream.close();
                controller.handler.sendEmptyMessage(1070);
                return;
            }
            // The payload is everything after the skipped region; for a 47056-byte file that is
            // 2000 bytes.
            byte[] totle = new byte[available - 44 * 1024];
            int length = inputStream.read(totle);
            // A single read must fill the buffer, otherwise the upload is abandoned with 1070.
            if (length != available - skipLen) {
                inputStream.close();
                controller.handler.sendEmptyMessage(1070);
                controller.isTransfering = false;
                return;
            }
            inputStream.close();
            contentArray = totle;
            int fileSize = contentArray.length;
            // For a 2000-byte payload, cycle is 2 and last is 400: blocks go at offsets 0 and 800,
            // and the tail goes at offset 1600.
            cycle = fileSize / 800;
            last = fileSize % 800;
            CharUtils.logDebugTrace("CAFSwipeController", "updateFirmware block = " + 800);
            CharUtils.logDebugTrace("CAFSwipeController", "updateFirmware fileSize = " + fileSize);
            CharUtils.logDebugTrace("CAFSwipeController", "updateFirmware cycle = " + cycle);
            CharUtils.logDebugTrace("CAFSwipeController", "updateFirmware last = " + last);
            // Announces the payload length, not the file length, since the skipped region is never
            // sent.
            Map<String, String> resultMap = controller.bluetoothManager.updateFirmwareStart(fileSize);
            String resultCode = resultMap.get("0000");
            if ("0001".equals(resultCode)) {
                controller.handler.sendEmptyMessage(1072);
                controller.isTransfering = false;
                return;
            } else if ("0002".equals(resultCode)) {
                controller.handler.sendEmptyMessage(1075);
                controller.isTransfering = false;
                return;
            } else {
                // Reused for every full block; each arraycopy overwrites all 800 bytes, so no
                // stale data carries over.
                byte[] block = new byte[800];
                int i;
                for (i = 0; i < cycle; i++) {
                    CharUtils.logDebugTrace("CAFSwipeController", "updateFirmware cycle_block i = " + i);
                    CharUtils.logDebugTrace("CAFSwipeController", "updateFirmware cycle_block offset = " + i * 800);
                    System.arraycopy(contentArray, i * 800, block, 0, 800);
                    boolean needResponse = true;
                    CharUtils.logDebugTrace("CAFSwipeController", "updateFirmware needResponse = " + needResponse);
                    long time1 = System.currentTimeMillis();
                    Map<String, String> resultMap_block = controller.bluetoothManager.updateFirmwareDown(needResponse, i * 800, block);
                    long time2 = System.currentTimeMillis();
                    // Receives the round-trip time of this block call in milliseconds, overwritten
                    // on each iteration.
                    SwipeController.progressBytes = time2 - time1;
                    CharUtils.logDebugTrace("CAFSwipeController", "updateFirmware (updatefirmware_response_time) = " + SwipeController.progressBytes);
                    String resultCode_block = resultMap_block.get("0000");
                    if ("0001".equals(resultCode_block)) {
                        controller.handler.sendEmptyMessage(1072);
                        controller.isTransfering = false;
                        return;
                    } else if ("0002".equals(resultCode_block)) {
                        controller.handler.sendEmptyMessage(1075);
                        controller.isTransfering = false;
                        return;
                    } else {
                        // The denominator adds 256, so progress never reaches 1 from blocks alone;
                        // with a 2000-byte payload, after block 1 this is 800/2256, about 0.35.
                        float firmwareProgress2 = CharUtils.divideToFloat(i * 800, fileSize + 256, 2);
                        CharUtils.logDebugTrace("CAFSwipeController", "level version 2 :" + CharUtils.divideToFloat(i * 800 + last, fileSize + 256,2));

                        controller.dealUpdateFirmwareProgress(firmwareProgress2);
                    }
                }
                if (last > 0) {
                    //不足一个block的部分
                    CharUtils.logDebugTrace("CAFSwipeController", "updateFirmware last_block offset = " + (i * 800 + last));
                    // Sized exactly to the tail so that no bytes left over from the last full
                    // block are sent.
                    byte[] lastBlock = new byte[last];
                    System.arraycopy(contentArray, i * 800, lastBlock, 0, last);
                    Map<String, String> resultMap_block = controller.bluetoothManager.updateFirmwareDown(true, i * 800, lastBlock);
                    String resultCode_block = resultMap_block.get("0000");
                    if ("0001".equals(resultCode_block)) {
                        controller.handler.sendEmptyMessage(1072);
                        controller.isTransfering = false;
                        return;
                    } else if ("0002".equals(resultCode_block)) {
                        controller.handler.sendEmptyMessage(1075);
                        controller.isTransfering = false;
                        return;
                    }
                }
                // After the loop i equals cycle, so i*800+last equals fileSize; for 2000 bytes
                // this gives 2000/2256, about 0.89.
                float firmwareProgress2 = CharUtils.divideToFloat(i * 800 + last, fileSize + 256, 2);
                CharUtils.logDebugTrace("CAFSwipeController", "level version 2 :" + CharUtils.divideToFloat(i * 800 + last, fileSize + 256,2));
                // The digest covers only the sent payload, not the skipped leading region.
                byte[] digest = DigestUtils.digest(contentArray, "SHA-256");
                Map<String, String> resultMap_block = controller.bluetoothManager.updateFirmwareHash(digest);
                String resultCode_block = resultMap_block.get("0000");
                if ("0001".equals(resultCode_block)) {
                    controller.handler.sendEmptyMessage(1072);
                    controller.isTransfering = false;
                    return;
                } else if ("0002".equals(resultCode_block)) {
                    controller.handler.sendEmptyMessage(1075);
                    controller.isTransfering = false;
                    return;
                }
                CharUtils.logDebugTrace("CAFSwipeController", "level version 3 :" + CharUtils.divideToFloat(i * 800 + last, fileSize + 256,2));
                // The final progress value is reported only after the device has accepted the
                // hash.
                controller.dealUpdateFirmwareProgress(firmwareProgress2);
                endTime = System.currentTimeMillis();
                CharUtils.logDebugTrace("CAFSwipeController", "升级总时长为:" + (endTime - startTime) / 1000 + "S");
                // Completion is handed to the handler rather than handled inline on this thread.
                controller.handler.post(new FirmwareUpdateDoneTask(this));
                controller.isTransfering = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Closes the stream quietly, since the IOException may have come before any close
            // call.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
            controller.handler.sendEmptyMessage(1070);
            controller.isTransfering = false;
        }
    }
}
