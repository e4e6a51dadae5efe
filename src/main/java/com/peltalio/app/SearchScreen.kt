/*
 * Search in one folder: the query goes to the server (sender, subject or body) a moment after
 * typing stops, and the matches are listed as message rows; a tap opens one in the reader.
 */
package com.peltalio.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Composable
fun SearchScreen(account: Account, folder: FolderInfo, onBack: () -> Unit, onOpenMessage: (MsgHeader) -> Unit) {
    val pal = LocalPal.current
    val L = LocalStrings.current
    val ctx = LocalContext.current
    // The password is read once per account id and reused by every search.
    val pw = remember(account.id) { Store.passwordOf(ctx, account.id) }
    val query = remember { mutableStateOf("") }
    // null until a search has run for the current query
    val results = remember { mutableStateOf<List<MsgHeader>?>(null) }
    val searching = remember { mutableStateOf(false) }

    // Keyed on the query text. Each keystroke cancels the running effect, including its delay or
    // its server call, so only a query left unchanged for 400 ms is searched, and a cancelled run
    // never assigns its results.
    LaunchedEffect(query.value) {
        // Old results are cleared first, so matches for an earlier query never show under a new
        // one; a blank query leaves results null and the list empty.
        results.value = null
        searching.value = false
        if (query.value.isBlank()) return@LaunchedEffect
        delay(400)
        searching.value = true
        // searchMessages is given the query state itself rather than its current text.
        results.value = withContext(Dispatchers.IO) { searchMessages(account, pw, folder, query) }
        searching.value = false
    }

    Column(Modifier.fillMaxSize().background(pal.bg)) {
        Row(
            Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 6.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconBtn(onBack) { IcoBack(pal.text, 24.dp, rtl = LocalRtl.current) }
            Field(query.value, { query.value = it }, L.searchInFolder, L.searchHint,
                modifier = Modifier.weight(1f).padding(end = 10.dp))
        }
        Divider()
        val r = results.value
        when {
            // Checked in order: the loading text while a search runs, nothing before any search,
            // the no-results text for an empty list, and the rows otherwise.
            searching.value -> Txt(L.loading, 14, pal.sub, modifier = Modifier.fillMaxWidth().padding(20.dp))
            r == null -> {}
            r.isEmpty() -> Txt(L.noResults, 15, pal.sub, align = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(40.dp))
            else -> LazyColumn(Modifier.fillMaxSize()) {
                // Rows are keyed through SearchUidKey on each header, so Compose keeps each row's
                // state with its message when the results change.
                items(r.size, SearchItemsKey({ SearchUidKey(it as MsgHeader) }, r), SearchItemsContentType(SearchItemsNullType, r)) { i ->
                    SearchItemContent(r, onOpenMessage)(this, i)
                }
            }
        }
    }
}
