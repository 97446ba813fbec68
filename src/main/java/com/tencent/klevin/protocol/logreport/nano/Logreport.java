/*
 * Defines one nano-runtime protobuf message, MsgItem, an event record with a timestamp, six
 * strings, a level, a message, a report state, an optional Position and a cost. writeTo puts each
 * field on the wire only when it differs from its proto3 default, and computeSerializedSize counts
 * the same fields under the same rule. mergeFrom reads tags until the input ends, and parseFrom
 * builds a fresh item and merges the bytes into it.
 */
package com.tencent.klevin.protocol.logreport.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;
import com.tencent.klevin.protocol.sspservice.nano.Sspservice;

import java.io.IOException;

/**
 * Messages of the SDK's event log (proto3, nano runtime).
 */
public interface Logreport {

    /** One event of the full-link log. */
    final class MsgItem extends MessageNano {
        public long msgTimestamp;
        public String module;
        public String requestId;
        public String cmd;
        public String resultCode;
        public String errMsg;
        public String param;
        public int logLevel;
        public String message;
        public String reportState;
        /**
         * The only sub-message field, field 11; null means absent and nothing is written for it.
         */
        public Sspservice.Position positions;
        public int costTime;

        public MsgItem() {
            // clear() runs in the constructor so that every string starts empty rather than null,
            // which writeTo needs because it calls isEmpty on each of them.
            clear();
        }

        public MsgItem clear() {
            msgTimestamp = 0L;
            module = "";
            requestId = "";
            cmd = "";
            resultCode = "";
            errMsg = "";
            param = "";
            logLevel = 0;
            message = "";
            reportState = "";
            positions = null;
            costTime = 0;
            // -1 marks the cached size as stale, so the runtime works it out again before the next
            // write.
            cachedSize = -1;
            return this;
        }

        /**
         * The order of this array fixes the field numbers: module is 2, requestId 3, cmd 4,
         * resultCode 5, errMsg 6 and param 7, matching tags 18 to 58 in mergeFrom. Reordering the
         * array would write fields under numbers the reader assigns to other members.
         */
        private String[] strings() {
            return new String[]{module, requestId, cmd, resultCode, errMsg, param};
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if (msgTimestamp != 0L) {
                output.writeInt64(1, msgTimestamp);
            }
            String[] strings = strings();
            for (int i = 0; i < strings.length; i++) {
                // An empty string is the proto3 default and is left off the wire, so a reader gets
                // an empty string back either way.
                if (!strings[i].isEmpty()) {
                    output.writeString(2 + i, strings[i]);
                }
            }
            if (logLevel != 0) {
                output.writeInt32(8, logLevel);
            }
            if (!message.isEmpty()) {
                output.writeString(9, message);
            }
            if (!reportState.isEmpty()) {
                output.writeString(10, reportState);
            }
            if (positions != null) {
                output.writeMessage(11, positions);
            }
            if (costTime != 0) {
                output.writeInt32(12, costTime);
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            // Must count exactly the fields that writeTo writes, under the same conditions,
            // because this size becomes the length prefix when the item is written inside another
            // message.
            int size = super.computeSerializedSize();
            if (msgTimestamp != 0L) {
                size += CodedOutputByteBufferNano.computeInt64Size(1, msgTimestamp);
            }
            String[] strings = strings();
            for (int i = 0; i < strings.length; i++) {
                if (!strings[i].isEmpty()) {
                    size += CodedOutputByteBufferNano.computeStringSize(2 + i, strings[i]);
                }
            }
            if (logLevel != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(8, logLevel);
            }
            if (!message.isEmpty()) {
                size += CodedOutputByteBufferNano.computeStringSize(9, message);
            }
            if (!reportState.isEmpty()) {
                size += CodedOutputByteBufferNano.computeStringSize(10, reportState);
            }
            if (positions != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(11, positions);
            }
            if (costTime != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(12, costTime);
            }
            return size;
        }

        @Override
        public MsgItem mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                // A tag is the field number times 8 plus the wire type. For example, msgTimestamp
                // (field 1, varint) is 8, module (field 2, length-delimited) is 18, and positions
                // is 11*8+2 = 90. readTag returns 0 once the input is used up.
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 8:
                        msgTimestamp = input.readInt64();
                        break;
                    case 18:
                        module = input.readString();
                        break;
                    case 26:
                        requestId = input.readString();
                        break;
                    case 34:
                        cmd = input.readString();
                        break;
                    case 42:
                        resultCode = input.readString();
                        break;
                    case 50:
                        errMsg = input.readString();
                        break;
                    case 58:
                        param = input.readString();
                        break;
                    case 64:
                        logLevel = input.readInt32();
                        break;
                    case 74:
                        message = input.readString();
                        break;
                    case 82:
                        reportState = input.readString();
                        break;
                    case 90:
                        // A second field 11 in the same input merges into the Position already
                        // read instead of replacing it.
                        if (positions == null) {
                            positions = new Sspservice.Position();
                        }
                        input.readMessage(positions);
                        break;
                    case 96:
                        costTime = input.readInt32();
                        break;
                    default:
                        // A field with no case here is skipped. parseUnknownField returns false on
                        // an end-group tag, which ends this message.
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                }
            }
        }

        public static MsgItem parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new MsgItem(), data);
        }
    }
}
