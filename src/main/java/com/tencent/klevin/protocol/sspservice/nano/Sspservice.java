package com.tencent.klevin.protocol.sspservice.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * Messages of the ad server's protocol (proto3, nano runtime).
 */
public interface Sspservice {

    /** An ad position of a request: its id, how many ads are asked for, and the reward trigger. */
    final class Position extends MessageNano {
        public long posId;
        public int adCount;
        public int adRewardTrigger;

        public Position() {
            clear();
        }

        public Position clear() {
            posId = 0L;
            adCount = 0;
            adRewardTrigger = 0;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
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
            return MessageNano.mergeFrom(new Position(), data);
        }
    }
}
