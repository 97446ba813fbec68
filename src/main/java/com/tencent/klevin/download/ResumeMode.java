package com.tencent.klevin.download;

/**
 * Whether the server lets a download continue from where it stopped (it answers ranges); unknown until it answered.
 */
public enum ResumeMode {
    /**
     * Set from the detect answer's Accept-Ranges header; only "bytes" gives SUPPORT_RESUME.
     */
    UNKNOWN, SUPPORT_RESUME, NON_SUPPORT_RESUME
}
