/*
 * Defines the ad server's protobuf messages for the nano runtime. A request is made of app facts,
 * device facts and positions, and an answer holds per-position ads, each with creatives, an icon
 * card, app facts and tracking lists. Every class follows one pattern: clear() sets proto3
 * defaults and marks the cached size stale, writeTo emits only fields that differ from their
 * default, and computeSerializedSize counts exactly those fields. mergeFrom reads tags until the
 * input ends, adding one array element for each occurrence of a repeated field. Each class's
 * parseFrom builds a fresh message and merges the bytes into it.
 */
package com.tencent.klevin.protocol.sspservice.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;
import java.util.Arrays;

/**
 * Messages of the ad server's protocol (proto3, nano runtime): a request for ads, sent as the body of a POST, and
 * the answer.
 */
public interface Sspservice {

    /**
     * A request for ads: one call to the ad server.
     */
    final class SspRequestComp extends MessageNano {
        /**
         * After clear(), no string here is null. writeTo calls isEmpty on each string, so callers
         * must assign empty text instead of null.
         */
        public String requestId;
        /**
         * The timestamp travels as text in field 2, not as a number.
         */
        public String timestamp;
        public App app;
        public DeviceComp device;
        /**
         * Repeated field 5, written as one length-delimited entry per element in array order; null
         * elements are skipped when writing.
         */
        public Position[] position;
        public String sdkTicket;

        public SspRequestComp() {
            // clear() in the constructor gives every field its default, so a new request encodes
            // to zero bytes.
            clear();
        }

        public SspRequestComp clear() {
            requestId = "";
            timestamp = "";
            app = null;
            device = null;
            // An empty array rather than null, so the loops in writeTo and computeSerializedSize
            // run without a null check.
            position = new Position[0];
            sdkTicket = "";
            // -1 tells the runtime the cached size is stale, so getSerializedSize works it out
            // again.
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            // Proto3 leaves defaults off the wire, so an empty requestId writes nothing and a
            // reader cannot tell empty from unset.
            if (!requestId.isEmpty()) {
                output.writeString(1, requestId);
            }
            if (!timestamp.isEmpty()) {
                output.writeString(2, timestamp);
            }
            if (app != null) {
                // The nested App is written as tag 26, then its length taken from its cached size
                // (worked out if stale), then its fields.
                output.writeMessage(3, app);
            }
            if (device != null) {
                output.writeMessage(4, device);
            }
            // Each position becomes its own field-5 entry with tag 42. For example, three
            // positions give three entries in array order.
            for (Position item : position) {
                if (item != null) {
                    output.writeMessage(5, item);
                }
            }
            if (!sdkTicket.isEmpty()) {
                output.writeString(6, sdkTicket);
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            // Adds up exactly what writeTo emits, field by field under the same conditions. If the
            // two drift apart, the size reported to the runtime no longer matches the bytes
            // written.
            int size = super.computeSerializedSize();
            if (!requestId.isEmpty()) {
                size += CodedOutputByteBufferNano.computeStringSize(1, requestId);
            }
            if (!timestamp.isEmpty()) {
                size += CodedOutputByteBufferNano.computeStringSize(2, timestamp);
            }
            if (app != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(3, app);
            }
            if (device != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(4, device);
            }
            // A null element adds nothing here, because writeTo writes nothing for it.
            for (Position item : position) {
                if (item != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(5, item);
                }
            }
            if (!sdkTicket.isEmpty()) {
                size += CodedOutputByteBufferNano.computeStringSize(6, sdkTicket);
            }
            return size;
        }

        @Override
        public SspRequestComp mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                // Tags are the field number times 8 plus the wire type. For example, requestId is
                // 1*8+2 = 10, device is 4*8+2 = 34 and sdkTicket is 6*8+2 = 50. A tag of 0 means
                // the input is used up.
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 10:
                        requestId = input.readString();
                        break;
                    case 18:
                        timestamp = input.readString();
                        break;
                    case 26:
                        // A repeated field 3 merges into the App already read, so later values
                        // overwrite earlier ones field by field.
                        if (app == null) {
                            app = new App();
                        }
                        input.readMessage(app);
                        break;
                    case 34:
                        if (device == null) {
                            device = new DeviceComp();
                        }
                        input.readMessage(device);
                        break;
                    case 42:
                        // Each tag 42 grows the array by one and reads into the new last element,
                        // so two positions take the length from 0 to 1 to 2. Merging into a
                        // request that already holds positions adds to them rather than replacing
                        // them.
                        position = Arrays.copyOf(position, position.length + 1);
                        position[position.length - 1] = new Position();
                        input.readMessage(position[position.length - 1]);
                        break;
                    case 50:
                        sdkTicket = input.readString();
                        break;
                    default:
                        // A field number this class does not know is skipped. A false result means
                        // an end-group tag was read, which ends the message.
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                }
            }
        }

        public static SspRequestComp parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
            // Malformed bytes raise InvalidProtocolBufferNanoException rather than returning part
            // of a request.
            return MessageNano.mergeFrom(new SspRequestComp(), data);
        }
    }

    /**
     * The app that asks for ads.
     */
    final class App extends MessageNano {
        /**
         * Field 1, an int64 varint; 0 is the default and is not sent.
         */
        public long appId;
        public String appVer;
        public String appPkg;
        public String sdkVer;
        /**
         * An int32 in field 5 (tag 40). Only non-zero values go on the wire, so 0 and unset read
         * back the same.
         */
        public int personalRecommendSwitch;

        public App() {
            clear();
        }

        /**
         * Returns this, so an instance can be reset and used again in one expression.
         */
        public App clear() {
            appId = 0L;
            appVer = "";
            appPkg = "";
            sdkVer = "";
            personalRecommendSwitch = 0;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            // For example, appId 123 writes tag 8 and then the varint 123, which is two bytes in
            // all; appId 0 writes nothing.
            if (appId != 0L) {
                output.writeInt64(1, appId);
            }
            if (!appVer.isEmpty()) {
                output.writeString(2, appVer);
            }
            if (!appPkg.isEmpty()) {
                output.writeString(3, appPkg);
            }
            if (!sdkVer.isEmpty()) {
                output.writeString(4, sdkVer);
            }
            if (personalRecommendSwitch != 0) {
                output.writeInt32(5, personalRecommendSwitch);
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            // Mirrors writeTo; with only appId 123 set it returns 2.
            if (appId != 0L) {
                size += CodedOutputByteBufferNano.computeInt64Size(1, appId);
            }
            if (!appVer.isEmpty()) {
                size += CodedOutputByteBufferNano.computeStringSize(2, appVer);
            }
            if (!appPkg.isEmpty()) {
                size += CodedOutputByteBufferNano.computeStringSize(3, appPkg);
            }
            if (!sdkVer.isEmpty()) {
                size += CodedOutputByteBufferNano.computeStringSize(4, sdkVer);
            }
            if (personalRecommendSwitch != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(5, personalRecommendSwitch);
            }
            return size;
        }

        @Override
        public App mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                // Tags: appId 8 (1*8+0), appVer 18, appPkg 26, sdkVer 34, and
                // personalRecommendSwitch 40 (5*8+0).
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 8:
                        appId = input.readInt64();
                        break;
                    case 18:
                        appVer = input.readString();
                        break;
                    case 26:
                        appPkg = input.readString();
                        break;
                    case 34:
                        sdkVer = input.readString();
                        break;
                    case 40:
                        personalRecommendSwitch = input.readInt32();
                        break;
                    default:
                        // A field this class does not know is passed over, so the fields around it
                        // are still read.
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                }
            }
        }

        /**
         * Parses a standalone App. Inside a request, SspRequestComp.mergeFrom reads it with
         * readMessage instead.
         */
        public static App parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new App(), data);
        }
    }

    /**
     * The device's facts, dc1 to dc16 (dc11 the network type).
     */
    final class DeviceComp extends MessageNano {
        /**
         * Every field except dc11 is a string, and each is written under the field number in its
         * name.
         */
        public String dc1;
        public String dc2;
        public String dc3;
        public String dc4;
        public String dc5;
        public String dc6;
        public String dc7;
        public String dc8;
        public String dc9;
        public String dc10;
        /**
         * The one integer field, an int32 varint in field 11; 0 is not sent.
         */
        public int dc11;
        public String dc12;
        public String dc13;
        /**
         * dc15 and dc16 use field numbers 15 and 16, as their names say.
         */
        public String dc15;
        public String dc16;

        public DeviceComp() {
            // Every field starts as an empty string or 0, so a fresh DeviceComp encodes to
            // nothing.
            clear();
        }

        public DeviceComp clear() {
            dc1 = "";
            dc2 = "";
            dc3 = "";
            dc4 = "";
            dc5 = "";
            dc6 = "";
            dc7 = "";
            dc8 = "";
            dc9 = "";
            dc10 = "";
            dc11 = 0;
            dc12 = "";
            dc13 = "";
            dc15 = "";
            dc16 = "";
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            // Each string is written only when it is non-empty. For example, setting only dc1 and
            // dc11 writes just two fields.
            if (!dc1.isEmpty()) {
                output.writeString(1, dc1);
            }
            if (!dc2.isEmpty()) {
                output.writeString(2, dc2);
            }
            if (!dc3.isEmpty()) {
                output.writeString(3, dc3);
            }
            if (!dc4.isEmpty()) {
                output.writeString(4, dc4);
            }
            if (!dc5.isEmpty()) {
                output.writeString(5, dc5);
            }
            if (!dc6.isEmpty()) {
                output.writeString(6, dc6);
            }
            if (!dc7.isEmpty()) {
                output.writeString(7, dc7);
            }
            if (!dc8.isEmpty()) {
                output.writeString(8, dc8);
            }
            if (!dc9.isEmpty()) {
                output.writeString(9, dc9);
            }
            if (!dc10.isEmpty()) {
                output.writeString(10, dc10);
            }
            if (dc11 != 0) {
                // dc11 uses wire type 0 (varint), unlike the length-delimited strings around it.
                output.writeInt32(11, dc11);
            }
            if (!dc12.isEmpty()) {
                output.writeString(12, dc12);
            }
            if (!dc13.isEmpty()) {
                output.writeString(13, dc13);
            }
            if (!dc15.isEmpty()) {
                output.writeString(15, dc15);
            }
            // Field 16 needs a two-byte tag, because 16*8+2 = 130 does not fit in one varint byte.
            // Fields 1 to 15 take one byte, and computeStringSize counts the extra byte.
            if (!dc16.isEmpty()) {
                output.writeString(16, dc16);
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            // Counts the same fields writeTo writes. When a field is added, both methods must
            // change together.
            int size = super.computeSerializedSize();
            if (!dc1.isEmpty()) {
                size += CodedOutputByteBufferNano.computeStringSize(1, dc1);
            }
            if (!dc2.isEmpty()) {
                size += CodedOutputByteBufferNano.computeStringSize(2, dc2);
            }
            if (!dc3.isEmpty()) {
                size += CodedOutputByteBufferNano.computeStringSize(3, dc3);
            }
            if (!dc4.isEmpty()) {
                size += CodedOutputByteBufferNano.computeStringSize(4, dc4);
            }
            if (!dc5.isEmpty()) {
                size += CodedOutputByteBufferNano.computeStringSize(5, dc5);
            }
            if (!dc6.isEmpty()) {
                size += CodedOutputByteBufferNano.computeStringSize(6, dc6);
            }
            if (!dc7.isEmpty()) {
                size += CodedOutputByteBufferNano.computeStringSize(7, dc7);
            }
            if (!dc8.isEmpty()) {
                size += CodedOutputByteBufferNano.computeStringSize(8, dc8);
            }
            if (!dc9.isEmpty()) {
                size += CodedOutputByteBufferNano.computeStringSize(9, dc9);
            }
            if (!dc10.isEmpty()) {
                size += CodedOutputByteBufferNano.computeStringSize(10, dc10);
            }
            if (dc11 != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(11, dc11);
            }
            if (!dc12.isEmpty()) {
                size += CodedOutputByteBufferNano.computeStringSize(12, dc12);
            }
            if (!dc13.isEmpty()) {
                size += CodedOutputByteBufferNano.computeStringSize(13, dc13);
            }
            if (!dc15.isEmpty()) {
                size += CodedOutputByteBufferNano.computeStringSize(15, dc15);
            }
            if (!dc16.isEmpty()) {
                size += CodedOutputByteBufferNano.computeStringSize(16, dc16);
            }
            return size;
        }

        @Override
        public DeviceComp mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                // String fields use wire type 2, so their tag is the number times 8 plus 2: dc1
                // 10, dc10 82, dc13 106, dc15 122 and dc16 130. dc11 is 11*8+0 = 88.
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 10:
                        dc1 = input.readString();
                        break;
                    case 18:
                        dc2 = input.readString();
                        break;
                    case 26:
                        dc3 = input.readString();
                        break;
                    case 34:
                        dc4 = input.readString();
                        break;
                    case 42:
                        dc5 = input.readString();
                        break;
                    case 50:
                        dc6 = input.readString();
                        break;
                    case 58:
                        dc7 = input.readString();
                        break;
                    case 66:
                        dc8 = input.readString();
                        break;
                    case 74:
                        dc9 = input.readString();
                        break;
                    case 82:
                        dc10 = input.readString();
                        break;
                    case 88:
                        dc11 = input.readInt32();
                        break;
                    case 98:
                        dc12 = input.readString();
                        break;
                    case 106:
                        dc13 = input.readString();
                        break;
                    case 122:
                        dc15 = input.readString();
                        break;
                    case 130:
                        dc16 = input.readString();
                        break;
                    default:
                        // An unrecognised field is skipped rather than stored, and the loop goes
                        // on with the next tag.
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                }
            }
        }

        public static DeviceComp parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
            // Parses a standalone DeviceComp; within a request it is read through readMessage.
            return MessageNano.mergeFrom(new DeviceComp(), data);
        }
    }

    /**
     * An ad position of a request: its id, how many ads are asked for, and the reward trigger.
     */
    final class Position extends MessageNano {
        /**
         * Field 1, an int64; a position id of 0 is not sent.
         */
        public long posId;
        /**
         * Field 2, an int32 count; 0 is not sent.
         */
        public int adCount;
        public int adRewardTrigger;

        public Position() {
            clear();
        }

        public Position clear() {
            posId = 0L;
            adCount = 0;
            adRewardTrigger = 0;
            // Marks the size as stale so the next write works it out again.
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            // For example, posId 5 and adCount 1 write tag 8 with value 5 and tag 16 with value 1,
            // four bytes. An all-zero Position writes nothing, yet in a request it still appears
            // as a field-5 entry of length 0.
            if (posId != 0L) {
                output.writeInt64(1, posId);
            }
            if (adCount != 0) {
                output.writeInt32(2, adCount);
            }
            if (adRewardTrigger != 0) {
                output.writeInt32(3, adRewardTrigger);
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            // Mirrors writeTo; for posId 5 and adCount 1 it returns 4.
            int size = super.computeSerializedSize();
            if (posId != 0L) {
                size += CodedOutputByteBufferNano.computeInt64Size(1, posId);
            }
            if (adCount != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(2, adCount);
            }
            if (adRewardTrigger != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(3, adRewardTrigger);
            }
            return size;
        }

        @Override
        public Position mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                // Tags: posId 8, adCount 16 and adRewardTrigger 24, all varints.
                switch (tag) {
                    case 0:
                        return this;
                    case 8:
                        posId = input.readInt64();
                        break;
                    case 16:
                        adCount = input.readInt32();
                        break;
                    case 24:
                        adRewardTrigger = input.readInt32();
                        break;
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                }
            }
        }

        public static Position parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
            // Parses a standalone Position; inside requests and log items it is read through
            // readMessage.
            return MessageNano.mergeFrom(new Position(), data);
        }
    }

    /**
     * The ad server's answer: a code (0 is success), a ticket that later requests send in place of the
     * device's facts, and the ads of each position.
     */
    final class SspResponseComp extends MessageNano {
        /**
         * Field 1. Since 0 is both success and the value when the field is absent, a response with
         * no code reads as success.
         */
        public int code;
        public String errMsg;
        public String requestId;
        /**
         * Field 4; an empty string when the server sent none.
         */
        public String ticket;
        /**
         * Repeated field 5, holding one PosAd per entry in the order they appear on the wire.
         */
        public PosAd[] posAd;

        public SspResponseComp() {
            clear();
        }

        public SspResponseComp clear() {
            code = 0;
            errMsg = "";
            requestId = "";
            ticket = "";
            // An empty array, so an answer with no positions has length 0 rather than null.
            posAd = new PosAd[0];
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            // A code of 0 writes nothing, so an encoded successful response with no other fields
            // is empty.
            if (code != 0) {
                output.writeInt32(1, code);
            }
            if (!errMsg.isEmpty()) {
                output.writeString(2, errMsg);
            }
            if (!requestId.isEmpty()) {
                output.writeString(3, requestId);
            }
            if (!ticket.isEmpty()) {
                output.writeString(4, ticket);
            }
            for (PosAd item : posAd) {
                if (item != null) {
                    output.writeMessage(5, item);
                }
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            // Counts each posAd entry as its tag byte, its length prefix and its body, as writeTo
            // emits them.
            int size = super.computeSerializedSize();
            if (code != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(1, code);
            }
            if (!errMsg.isEmpty()) {
                size += CodedOutputByteBufferNano.computeStringSize(2, errMsg);
            }
            if (!requestId.isEmpty()) {
                size += CodedOutputByteBufferNano.computeStringSize(3, requestId);
            }
            if (!ticket.isEmpty()) {
                size += CodedOutputByteBufferNano.computeStringSize(4, ticket);
            }
            for (PosAd item : posAd) {
                if (item != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(5, item);
                }
            }
            return size;
        }

        @Override
        public SspResponseComp mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                // Tags: code 8, errMsg 18, requestId 26, ticket 34 and posAd 42.
                switch (tag) {
                    case 0:
                        return this;
                    case 8:
                        code = input.readInt32();
                        break;
                    case 18:
                        errMsg = input.readString();
                        break;
                    case 26:
                        requestId = input.readString();
                        break;
                    case 34:
                        ticket = input.readString();
                        break;
                    case 42:
                        // Each tag 42 adds one element. For example, an answer for two positions
                        // sent in that order gives posAd[0] and posAd[1] in the same order.
                        posAd = Arrays.copyOf(posAd, posAd.length + 1);
                        posAd[posAd.length - 1] = new PosAd();
                        input.readMessage(posAd[posAd.length - 1]);
                        break;
                    default:
                        // An unknown field is skipped; false means an end-group tag, which ends
                        // the message.
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                }
            }
        }

        public static SspResponseComp parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
            // Malformed bytes raise InvalidProtocolBufferNanoException rather than returning part
            // of a response.
            return MessageNano.mergeFrom(new SspResponseComp(), data);
        }
    }

    /**
     * The ads of one position, with its own code (0 is success).
     */
    final class PosAd extends MessageNano {
        /**
         * Field 1, this position's own code, separate from the response code; it is also 0 when
         * absent.
         */
        public int code;
        /**
         * Field 2, an int64 like Position.posId; 0 is not sent.
         */
        public long posId;
        /**
         * Repeated field 3; the ads keep the order they appear on the wire.
         */
        public Ad[] ad;

        public PosAd() {
            clear();
        }

        public PosAd clear() {
            code = 0;
            posId = 0L;
            // An empty array rather than null, so a position without ads has ad.length 0.
            ad = new Ad[0];
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if (code != 0) {
                output.writeInt32(1, code);
            }
            if (posId != 0L) {
                output.writeInt64(2, posId);
            }
            // Each non-null ad is written as its own tag-26 entry with a length prefix.
            for (Ad item : ad) {
                if (item != null) {
                    output.writeMessage(3, item);
                }
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            // Counts the code, the id and every non-null ad, with the same conditions as writeTo.
            int size = super.computeSerializedSize();
            if (code != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(1, code);
            }
            if (posId != 0L) {
                size += CodedOutputByteBufferNano.computeInt64Size(2, posId);
            }
            for (Ad item : ad) {
                if (item != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(3, item);
                }
            }
            return size;
        }

        @Override
        public PosAd mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 8:
                        code = input.readInt32();
                        break;
                    case 16:
                        posId = input.readInt64();
                        break;
                    case 26:
                        // Tag 26 (3*8+2) adds one Ad for each entry. For example, three entries
                        // leave ad.length at 3.
                        ad = Arrays.copyOf(ad, ad.length + 1);
                        ad[ad.length - 1] = new Ad();
                        input.readMessage(ad[ad.length - 1]);
                        break;
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                }
            }
        }

        public static PosAd parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new PosAd(), data);
        }
    }

    /**
     * One ad: its template, creative (an image, or a video with its cover), icon card, app facts, landing and
     * download URLs, tracking URLs by event type, price (eCPM) and win notice URL.
     */
    final class Ad extends MessageNano {
        /**
         * Field 1, an int64; template 0 is not sent.
         */
        public long template;
        /**
         * image and video are separate optional sub-messages in fields 2 and 3. Null means absent,
         * and nothing here stops both, or neither, from being set.
         */
        public Image image;
        public Video video;
        public ICard icard;
        public AppInfo appInfo;
        public String landingPage;
        public String downloadUrl;
        /**
         * Repeated field 8, holding one Tracking per entry as sent.
         */
        public Tracking[] tracking;
        /**
         * Field 9, an int32; a price of 0 is not sent.
         */
        public int price;
        public String nurl;

        public Ad() {
            clear();
        }

        /**
         * Sets the sub-message references to null and tracking to an empty array; the objects they
         * held are left as they were.
         */
        public Ad clear() {
            template = 0L;
            image = null;
            video = null;
            icard = null;
            appInfo = null;
            landingPage = "";
            downloadUrl = "";
            tracking = new Tracking[0];
            price = 0;
            nurl = "";
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if (template != 0L) {
                output.writeInt64(1, template);
            }
            // A sub-message is written only when it is non-null. An Image that holds only defaults
            // still writes tag 18 and a length of 0.
            if (image != null) {
                output.writeMessage(2, image);
            }
            if (video != null) {
                output.writeMessage(3, video);
            }
            if (icard != null) {
                output.writeMessage(4, icard);
            }
            if (appInfo != null) {
                output.writeMessage(5, appInfo);
            }
            if (!landingPage.isEmpty()) {
                output.writeString(6, landingPage);
            }
            if (!downloadUrl.isEmpty()) {
                output.writeString(7, downloadUrl);
            }
            // Each non-null Tracking becomes a tag-66 entry; null elements are skipped.
            for (Tracking item : tracking) {
                if (item != null) {
                    output.writeMessage(8, item);
                }
            }
            if (price != 0) {
                output.writeInt32(9, price);
            }
            if (!nurl.isEmpty()) {
                output.writeString(10, nurl);
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            // Nested messages count at their full size, including tag and length prefix, so any
            // change in a nested message's size changes this one.
            int size = super.computeSerializedSize();
            if (template != 0L) {
                size += CodedOutputByteBufferNano.computeInt64Size(1, template);
            }
            if (image != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(2, image);
            }
            if (video != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(3, video);
            }
            if (icard != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(4, icard);
            }
            if (appInfo != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(5, appInfo);
            }
            if (!landingPage.isEmpty()) {
                size += CodedOutputByteBufferNano.computeStringSize(6, landingPage);
            }
            if (!downloadUrl.isEmpty()) {
                size += CodedOutputByteBufferNano.computeStringSize(7, downloadUrl);
            }
            for (Tracking item : tracking) {
                if (item != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(8, item);
                }
            }
            if (price != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(9, price);
            }
            if (!nurl.isEmpty()) {
                size += CodedOutputByteBufferNano.computeStringSize(10, nurl);
            }
            return size;
        }

        @Override
        public Ad mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                // Tags: template 8, image 18, video 26, icard 34, appInfo 42, landingPage 50,
                // downloadUrl 58, tracking 66, price 72 (9*8+0) and nurl 82.
                switch (tag) {
                    case 0:
                        return this;
                    case 8:
                        template = input.readInt64();
                        break;
                    case 18:
                        // Reuses an Image that is already present, so a field 2 split across
                        // several entries merges into one object.
                        if (image == null) {
                            image = new Image();
                        }
                        input.readMessage(image);
                        break;
                    case 26:
                        if (video == null) {
                            video = new Video();
                        }
                        input.readMessage(video);
                        break;
                    case 34:
                        if (icard == null) {
                            icard = new ICard();
                        }
                        input.readMessage(icard);
                        break;
                    case 42:
                        if (appInfo == null) {
                            appInfo = new AppInfo();
                        }
                        input.readMessage(appInfo);
                        break;
                    case 50:
                        landingPage = input.readString();
                        break;
                    case 58:
                        downloadUrl = input.readString();
                        break;
                    case 66:
                        // Tag 66 adds one Tracking. For example, entries for two event types give
                        // tracking.length 2, in wire order.
                        tracking = Arrays.copyOf(tracking, tracking.length + 1);
                        tracking[tracking.length - 1] = new Tracking();
                        input.readMessage(tracking[tracking.length - 1]);
                        break;
                    case 72:
                        price = input.readInt32();
                        break;
                    case 82:
                        nurl = input.readString();
                        break;
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                }
            }
        }

        public static Ad parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
            // Parses a standalone Ad; inside an answer, PosAd.mergeFrom reads each Ad with
            // readMessage.
            return MessageNano.mergeFrom(new Ad(), data);
        }
    }

    /**
     * An image: its URL and size in pixels.
     */
    final class Image extends MessageNano {
        /**
         * Field 1; width and height are int32 fields 2 and 3, and each is left off the wire when
         * it is 0.
         */
        public String url;
        public int width;
        public int height;

        public Image() {
            clear();
        }

        public Image clear() {
            url = "";
            width = 0;
            height = 0;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if (!url.isEmpty()) {
                output.writeString(1, url);
            }
            // For example, an empty url with width 640 and height 360 writes tag 16 and the
            // two-byte varint 640, then tag 24 and the two-byte varint 360, six bytes in all.
            if (width != 0) {
                output.writeInt32(2, width);
            }
            if (height != 0) {
                output.writeInt32(3, height);
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            // Mirrors writeTo; for the 640-by-360 image with no url it returns 6.
            if (!url.isEmpty()) {
                size += CodedOutputByteBufferNano.computeStringSize(1, url);
            }
            if (width != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(2, width);
            }
            if (height != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(3, height);
            }
            return size;
        }

        @Override
        public Image mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    // Tags: url 10, width 16 and height 24.
                    case 0:
                        return this;
                    case 10:
                        url = input.readString();
                        break;
                    case 16:
                        width = input.readInt32();
                        break;
                    case 24:
                        height = input.readInt32();
                        break;
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                }
            }
        }

        /**
         * Parses a standalone Image; the same class serves as both an ad's image and a video's
         * cover.
         */
        public static Image parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new Image(), data);
        }
    }

    /**
     * A video: its URL, size in pixels, duration in seconds and cover image.
     */
    final class Video extends MessageNano {
        public String url;
        public int width;
        public int height;
        /**
         * Field 4, an int32; a duration of 0 is not sent.
         */
        public int duration;
        /**
         * A nested Image in field 5, so a cover uses the same encoding as an ad's image.
         */
        public Image cover;

        public Video() {
            clear();
        }

        public Video clear() {
            url = "";
            width = 0;
            height = 0;
            duration = 0;
            // Null means no cover, and writeTo then writes nothing for field 5.
            cover = null;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if (!url.isEmpty()) {
                output.writeString(1, url);
            }
            if (width != 0) {
                output.writeInt32(2, width);
            }
            if (height != 0) {
                output.writeInt32(3, height);
            }
            if (duration != 0) {
                output.writeInt32(4, duration);
            }
            if (cover != null) {
                output.writeMessage(5, cover);
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            // Counts the cover at its full nested size whenever it is non-null, even when it is
            // empty.
            int size = super.computeSerializedSize();
            if (!url.isEmpty()) {
                size += CodedOutputByteBufferNano.computeStringSize(1, url);
            }
            if (width != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(2, width);
            }
            if (height != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(3, height);
            }
            if (duration != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(4, duration);
            }
            if (cover != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(5, cover);
            }
            return size;
        }

        @Override
        public Video mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 10:
                        url = input.readString();
                        break;
                    case 16:
                        width = input.readInt32();
                        break;
                    case 24:
                        height = input.readInt32();
                        break;
                    // duration has tag 32 (4*8+0).
                    case 32:
                        duration = input.readInt32();
                        break;
                    // Tag 42 (5*8+2) merges into an existing cover, or creates one first.
                    case 42:
                        if (cover == null) {
                            cover = new Image();
                        }
                        input.readMessage(cover);
                        break;
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                }
            }
        }

        public static Video parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new Video(), data);
        }
    }

    /**
     * The icon card shown with an ad: icon, title, description and button label.
     */
    final class ICard extends MessageNano {
        /**
         * Four string fields numbered 1 to 4 in the order they are declared; empty ones are not
         * sent.
         */
        public String iconUrl;
        public String title;
        public String desc;
        public String btnLabel;

        public ICard() {
            clear();
        }

        public ICard clear() {
            iconUrl = "";
            title = "";
            desc = "";
            btnLabel = "";
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            // For example, a card with only a title set writes just field 2, under tag 18.
            if (!iconUrl.isEmpty()) {
                output.writeString(1, iconUrl);
            }
            if (!title.isEmpty()) {
                output.writeString(2, title);
            }
            if (!desc.isEmpty()) {
                output.writeString(3, desc);
            }
            if (!btnLabel.isEmpty()) {
                output.writeString(4, btnLabel);
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            // Counts the same four strings under the same non-empty checks as writeTo.
            int size = super.computeSerializedSize();
            if (!iconUrl.isEmpty()) {
                size += CodedOutputByteBufferNano.computeStringSize(1, iconUrl);
            }
            if (!title.isEmpty()) {
                size += CodedOutputByteBufferNano.computeStringSize(2, title);
            }
            if (!desc.isEmpty()) {
                size += CodedOutputByteBufferNano.computeStringSize(3, desc);
            }
            if (!btnLabel.isEmpty()) {
                size += CodedOutputByteBufferNano.computeStringSize(4, btnLabel);
            }
            return size;
        }

        @Override
        public ICard mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    // Tags: iconUrl 10, title 18, desc 26 and btnLabel 34.
                    case 0:
                        return this;
                    case 10:
                        iconUrl = input.readString();
                        break;
                    case 18:
                        title = input.readString();
                        break;
                    case 26:
                        desc = input.readString();
                        break;
                    case 34:
                        btnLabel = input.readString();
                        break;
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                }
            }
        }

        public static ICard parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new ICard(), data);
        }
    }

    /**
     * The advertised app's facts, as the compliance rules ask them shown.
     */
    final class AppInfo extends MessageNano {
        /**
         * All eight fields are strings, numbered 1 to 8 in the order they are declared.
         */
        public String appName;
        public String packageName;
        public String appVersion;
        /**
         * Field 4 is text, not a number, and is stored exactly as received.
         */
        public String updateTime;
        public String developer;
        public String privacyPolicyUrl;
        public String permissionDescUrl;
        public String iconUrl;

        public AppInfo() {
            clear();
        }

        public AppInfo clear() {
            appName = "";
            packageName = "";
            appVersion = "";
            updateTime = "";
            developer = "";
            privacyPolicyUrl = "";
            permissionDescUrl = "";
            iconUrl = "";
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            // Each field is written only when it is non-empty, so a card with only an app name
            // encodes as a single tag-10 entry.
            if (!appName.isEmpty()) {
                output.writeString(1, appName);
            }
            if (!packageName.isEmpty()) {
                output.writeString(2, packageName);
            }
            if (!appVersion.isEmpty()) {
                output.writeString(3, appVersion);
            }
            if (!updateTime.isEmpty()) {
                output.writeString(4, updateTime);
            }
            if (!developer.isEmpty()) {
                output.writeString(5, developer);
            }
            if (!privacyPolicyUrl.isEmpty()) {
                output.writeString(6, privacyPolicyUrl);
            }
            if (!permissionDescUrl.isEmpty()) {
                output.writeString(7, permissionDescUrl);
            }
            if (!iconUrl.isEmpty()) {
                output.writeString(8, iconUrl);
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            // Counts the same eight strings under the same non-empty checks as writeTo.
            int size = super.computeSerializedSize();
            if (!appName.isEmpty()) {
                size += CodedOutputByteBufferNano.computeStringSize(1, appName);
            }
            if (!packageName.isEmpty()) {
                size += CodedOutputByteBufferNano.computeStringSize(2, packageName);
            }
            if (!appVersion.isEmpty()) {
                size += CodedOutputByteBufferNano.computeStringSize(3, appVersion);
            }
            if (!updateTime.isEmpty()) {
                size += CodedOutputByteBufferNano.computeStringSize(4, updateTime);
            }
            if (!developer.isEmpty()) {
                size += CodedOutputByteBufferNano.computeStringSize(5, developer);
            }
            if (!privacyPolicyUrl.isEmpty()) {
                size += CodedOutputByteBufferNano.computeStringSize(6, privacyPolicyUrl);
            }
            if (!permissionDescUrl.isEmpty()) {
                size += CodedOutputByteBufferNano.computeStringSize(7, permissionDescUrl);
            }
            if (!iconUrl.isEmpty()) {
                size += CodedOutputByteBufferNano.computeStringSize(8, iconUrl);
            }
            return size;
        }

        @Override
        public AppInfo mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                // Tags run 10, 18, 26 and so on up to 66, the field number times 8 plus 2 for
                // fields 1 to 8.
                switch (tag) {
                    case 0:
                        return this;
                    case 10:
                        appName = input.readString();
                        break;
                    case 18:
                        packageName = input.readString();
                        break;
                    case 26:
                        appVersion = input.readString();
                        break;
                    case 34:
                        updateTime = input.readString();
                        break;
                    case 42:
                        developer = input.readString();
                        break;
                    case 50:
                        privacyPolicyUrl = input.readString();
                        break;
                    case 58:
                        permissionDescUrl = input.readString();
                        break;
                    case 66:
                        iconUrl = input.readString();
                        break;
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                }
            }
        }

        public static AppInfo parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new AppInfo(), data);
        }
    }

    /**
     * The URLs to request when an event of this type happens.
     */
    final class Tracking extends MessageNano {
        /**
         * Field 1, an int32; a type of 0 is not sent.
         */
        public int type;
        /**
         * Repeated string field 2, with each URL as its own entry.
         */
        public String[] urls;

        public Tracking() {
            clear();
        }

        public Tracking clear() {
            type = 0;
            // An empty array rather than null, which the write and size loops need.
            urls = new String[0];
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if (type != 0) {
                output.writeInt32(1, type);
            }
            // Each non-null URL is written as a separate tag-18 entry and null elements are
            // skipped. For example, the array {a, null, b} encodes two entries.
            for (String item : urls) {
                if (item != null) {
                    output.writeString(2, item);
                }
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            // Each URL counts its tag byte, its length prefix and its bytes. For example, two
            // 20-character ASCII URLs with type 0 give 2*(1+1+20) = 44.
            int size = super.computeSerializedSize();
            if (type != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(1, type);
            }
            for (String item : urls) {
                if (item != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(2, item);
                }
            }
            return size;
        }

        @Override
        public Tracking mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 8:
                        type = input.readInt32();
                        break;
                    case 18:
                        // Tag 18 adds one URL, growing the array by one per entry, so three URLs
                        // take the length to 1, then 2, then 3.
                        urls = Arrays.copyOf(urls, urls.length + 1);
                        urls[urls.length - 1] = input.readString();
                        break;
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                }
            }
        }

        public static Tracking parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
            // Parses a standalone Tracking; inside an ad, Ad.mergeFrom reads each Tracking with
            // readMessage.
            return MessageNano.mergeFrom(new Tracking(), data);
        }
    }
}
