/*
 * Three rules for handling interviews once a stratum is closed.
 */
package com.lanrolor.models.enums;

public enum ClosedStrataRule {
    AllowInterviews,
    AllowInterviewsWithWarning,
    BlockAllowInterviews
}
