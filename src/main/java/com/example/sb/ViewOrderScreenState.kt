/*
 * Each screen state cell gets a pair of file-private functions that hold no state of their own,
 * because the caller owns every MutableState and passes it in, so each read and write goes
 * straight through to that cell's value.
 */
package com.example.sb

import androidx.compose.runtime.MutableState

// Read and write helpers for the screen's Compose state cells (tab index, selected order,
// dialog flags, export target, progress flag and error message).

private fun readTabIndex(tabIndex: MutableState<Int>) = tabIndex.value
/**
 * Assigning to a MutableState's value notifies Compose, so composables that read this cell are
 * recomposed.
 */
private fun writeTabIndex(tabIndex: MutableState<Int>, value: Int) { tabIndex.value = value }
/**
 * Reading the value inside a composable subscribes that composable to later writes of this cell.
 */
private fun readSelectedOrderDetails(selectedOrderDetails: MutableState<Order?>) = selectedOrderDetails.value
/**
 * The cell is nullable, so passing null is accepted and leaves it holding no order.
 */
private fun writeSelectedOrderDetails(selectedOrderDetails: MutableState<Order?>, value: Order?) { selectedOrderDetails.value = value }
private fun readShowDeleteConfirmationDialog(showDeleteConfirmationDialog: MutableState<Boolean>) = showDeleteConfirmationDialog.value
private fun writeShowDeleteConfirmationDialog(showDeleteConfirmationDialog: MutableState<Boolean>, value: Boolean) { showDeleteConfirmationDialog.value = value }
private fun readOrderToDeleteFileName(orderToDeleteFileName: MutableState<String?>) = orderToDeleteFileName.value
private fun writeOrderToDeleteFileName(orderToDeleteFileName: MutableState<String?>, value: String?) { orderToDeleteFileName.value = value }
private fun readShowExportDialog(showExportDialog: MutableState<Boolean>) = showExportDialog.value
private fun writeShowExportDialog(showExportDialog: MutableState<Boolean>, value: Boolean) { showExportDialog.value = value }
private fun readOrderToExport(orderToExport: MutableState<Order?>) = orderToExport.value
private fun writeOrderToExport(orderToExport: MutableState<Order?>, value: Order?) { orderToExport.value = value }
private fun readShowProgress(showProgress: MutableState<Boolean>) = showProgress.value
/**
 * Boolean cells take only true or false, so unlike the nullable cells they cannot be cleared to
 * null.
 */
private fun writeShowProgress(showProgress: MutableState<Boolean>, value: Boolean) { showProgress.value = value }
private fun readErrorMessage(errorMessage: MutableState<String?>) = errorMessage.value
/**
 * Passing null stores no message, and a non-null string is stored as given.
 */
private fun writeErrorMessage(errorMessage: MutableState<String?>, value: String?) { errorMessage.value = value }
