/*
 * These are the stages an order passes through, as OrderFlow.status derives them.
 */
package com.alravo.swpos.pager

enum class OrderFlowStatus { New, Ready, OnTheWay, Done }
