/*
 * Shows a Compose screen for adding and editing clients with a name and a percentage discount,
 * keeping the whole list in memory and storing it as one JSON array in the app's private files
 * directory. When the screen first enters composition, the list is read from that file on the IO
 * dispatcher. Each accepted save or update replaces the in-memory list and then rewrites the whole
 * file from it. Tapping a row sets the client being edited, which refills the two text fields;
 * clearing that selection empties them.
 */
package com.example.sb

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter

/**
 * All screen state lives in remembered variables, so it survives recomposition but starts over
 * each time the screen leaves and re-enters composition.
 */
@Composable
fun ClientsScreen(onBack: () -> Unit) {
    BackHandler {
        onBack()
    }

    // Both fields hold raw text; the discount is parsed to an integer only when the save button is
    // pressed.
    var clientName by remember { mutableStateOf("") }
    var discount by remember { mutableStateOf("") }
    // The in-memory list is what gets rendered and what saveClients writes, so every change must
    // go through a new assignment here.
    var clientsList by remember { mutableStateOf(listOf<Client>()) }
    // Null means add mode and non-null means edit mode; the title, the first button's label and
    // the cancel button all switch on it.
    var editingClient by remember { mutableStateOf<Client?>(null) }
    val context = LocalContext.current
    // The same name is passed to both loadClients and saveClients, so they always touch the same
    // file.
    val jsonFileName = "clients.json"
    val coroutineScope = rememberCoroutineScope()

    // The Unit key makes the load run once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) {
        clientsList = loadClients(context, jsonFileName)
    }

    // Keyed on the selection, so it reruns whenever a row is tapped and again when the selection
    // is reset to null, filling or clearing the fields.
    LaunchedEffect(editingClient) {
        editingClient?.let {
            // A client with a null name shows an empty field.
            clientName = it.name ?: ""
            discount = it.discount.toString()
        } ?: run {
            clientName = ""
            discount = ""
        }
    }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = if (editingClient == null) "Додати Клієнта" else "Редагувати Клієнта",
                modifier = Modifier.padding(bottom = 16.dp),
                color = MaterialTheme.colorScheme.primary,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold
            )

            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                OutlinedTextField(
                    value = clientName,
                    onValueChange = { clientName = it },
                    label = { Text("Ім'я Клієнта") },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp)
                )

                OutlinedTextField(
                    value = discount,
                    onValueChange = { discount = it },
                    label = { Text("Знижка (%)") },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp)
                )
            }

            Spacer(modifier = Modifier.height(24.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                // Non-numeric or blank discount text becomes 0 and still passes, while a parsed
                // negative fails; for example "15" gives 15, "abc" gives 0, and "-5" is rejected.
                Button(
                    onClick = {
                        val discountValue = discount.toIntOrNull() ?: 0
                        if (clientName.isNotBlank() && discountValue >= 0) {
                            if (editingClient != null) {
                                // Entries are matched by id, so every entry sharing the edited
                                // client's id gets the new name and discount.
                                clientsList = clientsList.map {
                                    if (it.id == editingClient?.id) it.copy(
                                        name = clientName,
                                        discount = discountValue
                                    ) else it
                                }
                                // Leaving edit mode here also makes the effect above clear the
                                // fields.
                                editingClient = null
                            } else {
                                // The id is the first two characters of the name plus the list
                                // size plus one; with three clients and the name "Olena" the new
                                // id is "Ol-4", and a one-letter name keeps just that letter.
                                val newIndex = clientsList.size + 1
                                val prefix = if (clientName.isNotEmpty()) clientName.take(2) else "XX"
                                val uniqueIdString = "$prefix-$newIndex"

                                clientsList = clientsList + Client(
                                    id = uniqueIdString,
                                    name = clientName,
                                    discount = discountValue
                                )
                            }
                            // Needed in add mode, where the selection stays null, so the effect
                            // keyed on it does not rerun to clear the fields.
                            clientName = ""
                            discount = ""

                            // The coroutine reads clientsList when it runs, after the assignment
                            // above, so it writes the updated list.
                            coroutineScope.launch {
                                saveClients(context, jsonFileName, clientsList)
                                println("Saved clients to JSON file.")
                            }
                        } else {
                            // On failure nothing changes: the list, the fields and the file stay
                            // as they were.
                            println("Validation failed: Name=$clientName, Discount=$discount")
                        }
                    },
                    modifier = Modifier
                        .weight(1f)
                        .height(50.dp)
                        .padding(horizontal = 4.dp)
                ) {
                    Text(if (editingClient == null) "Зберегти" else "Оновити")
                }

                // Cancel appears only in edit mode; it drops the selection without saving, and the
                // effect then empties the fields.
                if (editingClient != null) {
                    Button(
                        onClick = {
                            editingClient = null
                        },
                        modifier = Modifier
                            .weight(1f)
                            .height(50.dp)
                            .padding(horizontal = 4.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.error
                        )
                    ) {
                        Text("Скасувати")
                    }
                }
            }

            Spacer(modifier = Modifier.height(24.dp))

            // The count updates with every change to the list.
            Text(
                text = "Список збережених клієнтів (${clientsList.size}):",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold
            )

            if (clientsList.isEmpty()) {
                Text(
                    text = "Список клієнтів порожній.",
                    modifier = Modifier.align(Alignment.CenterHorizontally)
                )
            } else {
                // The weight lets the list take the height left over in the column and scroll
                // within it.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .weight(1f),
                    content = {
                        items(clientsList) { client ->
                            val isEditing = editingClient?.id == client.id
                            // The row whose id matches the current selection is drawn in the
                            // surface-variant colours to mark it as being edited.
                            val buttonColors = ButtonDefaults.buttonColors(
                                containerColor = if (isEditing) MaterialTheme.colorScheme.surfaceVariant else MaterialTheme.colorScheme.surface,
                                contentColor = if (isEditing) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface
                            )

                            // Tapping a row enters edit mode for that client, and tapping another
                            // row switches the selection.
                            Button(
                                onClick = { editingClient = client },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 4.dp),
                                colors = buttonColors
                            ) {
                                // A null name is shown as a placeholder word rather than the text
                                // "null".
                                Text("ID: ${client.id} | Ім'я: ${client.name ?: "Невідомо"} | Знижка: ${client.discount}%")
                            }
                        }
                    }
                )
            }
        }
    }
}


// --- Helper Functions for JSON File Handling ---
// Функция для получения File объекта для файла JSON
private fun getJsonFile(context: Context, jsonFileName: String): File {
    // The file sits in the app's internal files directory, which needs no storage permission.
    return File(context.filesDir, jsonFileName)
}

// Suspend function to load clients from a JSON file
private suspend fun loadClients(context: Context, jsonFileName: String): List<Client> {
    // Reading and decoding run on the IO dispatcher so the main thread is not blocked.
    return withContext(Dispatchers.IO) {
        val file = getJsonFile(context, jsonFileName)
        // A missing or zero-length file yields an empty list and is neither renamed nor reported.
        if (file.exists() && file.length() > 0) { // Проверяем, что файл существует и не пустой
            return@withContext try {
                // The use block closes the reader even when reading or decoding throws.
                InputStreamReader(file.inputStream()).use { reader ->
                    val jsonText = reader.readText()
                    // Decode as List
                    Json.decodeFromString<List<Client>>(jsonText)
                }
            } catch (e: IOException) {
                println("Error loading clients (IO): ${e.message}")
                // The unreadable file is kept aside, so the next save does not overwrite its
                // clients.
                file.renameTo(File(file.path + ".bak"))
                emptyList<Client>() // Возвращаем пустой список при ошибке чтения
            } catch (e: Exception) {
                // Any other exception, such as the serializer rejecting malformed JSON, gets the
                // same treatment: the file is set aside and an empty list is returned.
                println("Error decoding clients JSON: ${e.message}")
                file.renameTo(File(file.path + ".bak"))
                emptyList<Client>() // JSON может быть пустым или поврежденным
            }
        } else {
            // Файл не существует или пустой, возвращаем пустой список без ошибки
            emptyList<Client>()
        }
    }
}

// Suspend function to save clients to a JSON file
suspend fun saveClients(context: Context, jsonFileName: String, clients: List<Client>) {
    // Writing runs on the IO dispatcher, like the load.
    withContext(Dispatchers.IO) {
        val file = getJsonFile(context, jsonFileName)
        try {
            // The stream opens without append, so the file is truncated and replaced by the full
            // list each time.
            OutputStreamWriter(file.outputStream()).use { writer ->
                // Encode as List
                val jsonString = Json.encodeToString(clients)
                writer.write(jsonString)
            }
            // Errors below are only printed; the caller is not told, and the in-memory list stays
            // as it was.
            println("Clients saved successfully")
        } catch (e: IOException) {
            println("Error saving clients (IO): ${e.message}")
        } catch (e: Exception) {
            println("Error encoding clients to JSON: ${e.message}")
        }
    }
}
