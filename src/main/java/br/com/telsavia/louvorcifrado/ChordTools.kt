/*
 * Parses, recognizes and transposes chord symbols in song text, and supplies the app's interface
 * labels in English, Spanish or Portuguese. A token counts as a chord when parseChordToken can
 * peel optional brackets and punctuation off it and the rest fits chordPattern with an allowed
 * suffix. isChordLine, transposeChordLine, inlineChordParts, stripInlineChords and collectChords
 * all build on that test. Chords appear either as whole lines of chord tokens or inside square
 * brackets within lyrics. Transposition shifts the root and any slash bass through noteIndex, then
 * respells the result with sharps or flats chosen from the context key.
 */
package br.com.telsavia.louvorcifrado

/**
 * Pitch-class spellings indexed 0–11 from C; transposeNote picks this list or flatNotes according
 * to the context key.
 */
internal val sharpNotes = listOf("C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B")
private val flatNotes = listOf("C", "Db", "D", "Eb", "E", "F", "Gb", "G", "Ab", "A", "Bb", "B")
/**
 * Gives every accepted root spelling its pitch class, so enharmonic names such as B# and C, or Fb
 * and E, share one index; transposed output is respelled from sharpNotes or flatNotes, so Cb comes
 * back as B.
 */
internal val noteIndex = mapOf(
    "C" to 0,
    "B#" to 0,
    "C#" to 1,
    "Db" to 1,
    "D" to 2,
    "D#" to 3,
    "Eb" to 3,
    "E" to 4,
    "Fb" to 4,
    "E#" to 5,
    "F" to 5,
    "F#" to 6,
    "Gb" to 6,
    "G" to 7,
    "G#" to 8,
    "Ab" to 8,
    "A" to 9,
    "A#" to 10,
    "Bb" to 10,
    "B" to 11,
    "Cb" to 11
)
/**
 * Groups are 1 root letter, 2 accidental, 3 suffix up to a slash or space, and 4 and 5 the
 * optional slash-bass letter and accidental; for example, 'F#m7/C#' gives F, #, m7, C and #.
 */
internal val chordPattern = Regex("^([A-G])([#b]?)([^/\\s]*)(?:/([A-G])([#b]?))?$")
/**
 * Splits a token into leading opening brackets, a lazily matched core, and trailing closing
 * brackets or punctuation, so '(Am7),' yields '(', 'Am7' and '),'.
 */
private val decoratedChordPattern = Regex("^([(\\[{]*)(.*?)([\\])},.;:]*)$")
/**
 * Matches bracketed inline text such as '[G]'; group 1 is the content without the brackets and
 * cannot contain ']'.
 */
private val inlineChordPattern = Regex("\\[([^\\]]+)]")

/**
 * Returns null unless the stripped core is a full chord; the prefix and suffix are kept so callers
 * can put them back around a transposed chord.
 */
private fun parseChordToken(value: String): ParsedChord? {
    val decorated = decoratedChordPattern.matchEntire(value) ?: return null
    val chord = decorated.groupValues[2]
    val parsed = chordPattern.matchEntire(chord) ?: return null
    val suffix = parsed.groupValues[3]
    // Rejects words that merely start with a note letter: 'Amen' has suffix 'men', which the
    // alternation cannot consume past 'm', while 'Am7(9)' has 'm7(9)' and passes.
    if (!suffix.matches(Regex("^(?:m|maj|min|dim|aug|sus|add|M|º|°|\\d|[#b()+-])*$"))) return null
    return ParsedChord(decorated.groupValues[1], chord, decorated.groupValues[3])
}

fun isChord(value: String): Boolean = parseChordToken(value) != null

/**
 * A blank line, or one wrapped in square brackets such as a section label, is never a chord line;
 * otherwise every remaining token must be a chord, so a single lyric word disqualifies the line.
 */
fun isChordLine(line: String): Boolean {
    val trimmed = line.trim()
    if (trimmed.isBlank() || (trimmed.startsWith("[") && trimmed.endsWith("]"))) return false
    // Bar lines, loose brackets and repeat marks are dropped before the check, so 'C | G x2' still
    // counts, but a line made only of these tokens leaves nothing and returns false.
    val ignored = setOf("|", "-", "/", "(", ")", "[", "]", "x2", "2x")
    val tokens = trimmed.split(Regex("\\s+")).filter { it !in ignored }
    return tokens.isNotEmpty() && tokens.all { isChord(it) }
}

/**
 * Expects a bare chord with no decorations; a chord that chordPattern rejects, or any call with
 * zero semitones, comes back unchanged, and the suffix is copied as is. Example: 'G/B' up 2 with
 * context 'G' gives root 7+2=9 → A and bass 11+2=13 → 1 → C#, so 'A/C#'.
 */
fun transposeChord(chord: String, semitones: Int, contextKey: String = chord): String {
    if (semitones == 0) return chord
    val match = chordPattern.matchEntire(chord) ?: return chord
    val root = match.groupValues[1] + match.groupValues[2]
    val suffix = match.groupValues[3]
    // Group 4 is empty when there is no slash bass, so the bass part becomes an empty string.
    val bassRaw = match.groupValues[4].takeIf { it.isNotBlank() }
    val bass = bassRaw?.let { "/${transposeNote(it + match.groupValues[5], semitones, contextKey)}" } ?: ""
    return transposeNote(root, semitones, contextKey) + suffix + bass
}

private fun transposeNote(note: String, semitones: Int, contextKey: String): String {
    val index = noteIndex[note] ?: return note
    // The double modulo keeps the index in 0–11 for downward shifts: C (0) down 1 gives -1 % 12 =
    // -1, then (-1+12) % 12 = 11, which is B.
    val next = ((index + semitones) % 12 + 12) % 12
    // Spelling follows contextKey only, not the resulting note: a lowercase 'b' anywhere in it
    // (e.g. 'Bb', 'Ebm') or exactly 'F' or 'Fm' selects flats, while any other key, including
    // 'Fmaj7', gets sharps.
    val useFlat = contextKey.contains("b") || contextKey == "F" || contextKey == "Fm"
    return (if (useFlat) flatNotes else sharpNotes)[next]
}

/**
 * Rewrites each non-whitespace run in place and leaves the whitespace between runs untouched, so
 * chords keep their spacing over the lyrics. Non-chord tokens are returned verbatim, and brackets
 * or trailing punctuation are put back around the transposed chord.
 */
fun transposeChordLine(line: String, semitones: Int, contextKey: String): String =
    line.replace(Regex("\\S+")) { token ->
        val parsed = parseChordToken(token.value) ?: return@replace token.value
        parsed.prefix + transposeChord(parsed.chord, semitones, contextKey) + parsed.suffix
    }

/**
 * Walks the bracket matches left to right, with cursor marking the end of the last match. It emits
 * the plain text between matches, a chord part for each bracketed chord, and the unchanged
 * bracketed text for anything else, such as '[Intro]'. Example: '[G]Glory [D]to' up 2 with a sharp
 * context gives chord A, text 'Glory ', chord E, text 'to'.
 */
fun inlineChordParts(line: String, semitones: Int, contextKey: String): List<InlineChordPart> {
    val parts = mutableListOf<InlineChordPart>()
    var cursor = 0
    inlineChordPattern.findAll(line).forEach { match ->
        if (match.range.first > cursor) parts.add(InlineChordPart(line.substring(cursor, match.range.first)))
        val content = match.groupValues[1]
        if (isChord(content)) {
            val chord = transposeChord(content, semitones, contextKey)
            parts.add(InlineChordPart(chord, chord))
        } else {
            parts.add(InlineChordPart(match.value))
        }
        cursor = match.range.last + 1
    }
    if (cursor < line.length) parts.add(InlineChordPart(line.substring(cursor)))
    // Only an empty line produces no parts, so it is returned as the single part.
    return parts.ifEmpty { listOf(InlineChordPart(line)) }
}

/**
 * Removes bracketed chords but keeps other bracketed text and the surrounding spaces, so '[G]Glory
 * [Intro]' becomes 'Glory [Intro]'.
 */
fun stripInlineChords(line: String): String =
    line.replace(inlineChordPattern) { match ->
        if (isChord(match.groupValues[1])) "" else match.value
    }

/**
 * The linked set drops repeats and keeps the first-seen order. Repeats are judged after
 * transposition, so with a nonzero shift, 'A#' and 'Bb' under one context key yield a single
 * entry.
 */
fun collectChords(body: String, semitones: Int, contextKey: String): List<String> {
    val chords = linkedSetOf<String>()
    body.lineSequence().forEach { line ->
        if (isChordLine(line)) {
            // Decorated tokens give up their core chord, while bar lines and repeat marks fail
            // parsing and are dropped by mapNotNull.
            line.trim().split(Regex("\\s+")).mapNotNull(::parseChordToken).forEach {
                chords += transposeChord(it.chord, semitones, contextKey)
            }
        }
        // Inline brackets are scanned on every line, whether or not it is a chord line.
        inlineChordPattern.findAll(line).forEach { match ->
            val content = match.groupValues[1]
            if (isChord(content)) chords += transposeChord(content, semitones, contextKey)
        }
    }
    return chords.toList()
}

/**
 * Arguments are positional, so each language block must follow the NativeLabels constructor order.
 * 'en' and 'es' have their own text, and any other locale string falls through to the Portuguese
 * block.
 */
fun labels(locale: String): NativeLabels = when (locale) {
    "en" -> NativeLabels(
        "Louvor Cifrado", "Your private songbook, ready to play",
        "Sign in to keep songs and reading settings synced across devices.",
        "Continue with Google", "Loading repertoire…", "Try again", "Open repertoire",
        "Import", "Edit", "Favorite", "Font", "Key", "original", "Auto-scroll",
        "Stop", "Lyrics only", "Show chords", "Guitar", "Keyboard", "Repertoire",
        "Search songs", "New song", "Hymn catalog", "Search hymns", "All", "Recent",
        "Favorites", "No songs found", "Title", "Artist", "Original key",
        "Chord and lyrics", "I confirm this content follows the Christian purpose.", "Cancel", "Save", "Saving…",
        "Import from Cifra Club", "Cifra Club URL", "Continue to review", "Importing…",
        "What's new", "Account", "Sign out", "Language", "Cifra Club detection",
        "Detect an open chord page and always send it to review before saving.",
        "Open accessibility settings", "Update available", "Install update", "Source",
        "Decrease font size", "Increase font size", "Transpose down one semitone",
        "Transpose up one semitone", "Scroll speed", "Use light theme", "Use dark theme",
        "Add to favorites", "Remove from favorites", "Diagram unavailable", "Unknown artist",
        "Downloading update…", "Allow this app to install updates and try again.",
        "Could not download the update.", "Could not complete sign-in.",
        "Could not import this chord sheet.", "Could not load what's new.",
        "Could not load the hymn catalog.", "Could not verify sign-in.",
        "Could not load the repertoire.", "Could not prepare the detected chord sheet.",
        "The repertoire changed on another device. Try saving again.",
        "The change remains applied on this screen. Try syncing again.",
        "Your account does not have access to this app.", "Close"
    )
    "es" -> NativeLabels(
        "Louvor Cifrado", "Tu cancionero privado, listo para tocar",
        "Inicia sesión para sincronizar canciones y ajustes de lectura.",
        "Continuar con Google", "Cargando repertorio…", "Intentar de nuevo", "Abrir repertorio",
        "Importar", "Editar", "Favorito", "Fuente", "Tono", "original", "Desplazamiento",
        "Detener", "Solo letra", "Mostrar acordes", "Guitarra", "Teclado", "Repertorio",
        "Buscar canciones", "Nueva canción", "Catálogo de himnos", "Buscar himnos", "Todas",
        "Recientes", "Favoritas", "No se encontraron canciones", "Título", "Artista",
        "Tono original", "Acordes y letra", "Confirmo que este contenido sigue la propuesta cristiana.", "Cancelar",
        "Guardar", "Guardando…", "Importar de Cifra Club", "URL de Cifra Club",
        "Continuar a revisión", "Importando…", "Novedades", "Cuenta", "Cerrar sesión", "Idioma",
        "Detección de Cifra Club",
        "Detecta una cifra abierta y siempre la envía a revisión antes de guardar.",
        "Abrir ajustes de accesibilidad", "Actualización disponible", "Instalar actualización",
        "Fuente", "Disminuir letra", "Aumentar letra", "Bajar un semitono", "Subir un semitono",
        "Velocidad de desplazamiento", "Usar tema claro", "Usar tema oscuro",
        "Añadir a favoritos", "Quitar de favoritos", "Diagrama no disponible",
        "Artista no informado", "Descargando actualización…",
        "Permite que esta app instale actualizaciones e inténtalo de nuevo.",
        "No fue posible descargar la actualización.", "No fue posible completar el inicio de sesión.",
        "No fue posible importar esta cifra.", "No fue posible cargar las novedades.",
        "No fue posible cargar el catálogo de himnos.", "No fue posible verificar el inicio de sesión.",
        "No fue posible cargar el repertorio.", "No fue posible preparar la cifra detectada.",
        "El repertorio cambió en otro dispositivo. Intenta guardarlo de nuevo.",
        "El cambio sigue aplicado en esta pantalla. Intenta sincronizar de nuevo.",
        "Tu cuenta no tiene acceso a esta aplicación.", "Cerrar"
    )
    else -> NativeLabels(
        "Louvor Cifrado", "Seu hinário privado, pronto para tocar",
        "Entre para manter cifras e ajustes de leitura sincronizados entre seus aparelhos.",
        "Continuar com Google", "Carregando repertório…", "Tentar novamente", "Abrir repertório",
        "Importar", "Editar", "Favorito", "Fonte", "Tom", "original", "Rolagem automática",
        "Parar", "Só letra", "Mostrar cifras", "Violão", "Teclado", "Repertório",
        "Buscar músicas", "Nova música", "Catálogo de hinos", "Buscar hinos", "Todas",
        "Recentes", "Favoritas", "Nenhuma música encontrada", "Título", "Artista",
        "Tom original", "Cifra e letra", "Confirmo que este conteúdo segue a proposta cristã.", "Cancelar", "Salvar",
        "Salvando…", "Importar do Cifra Club", "Link do Cifra Club",
        "Continuar para revisão", "Importando…", "Novidades", "Conta", "Sair da conta", "Idioma",
        "Detecção do Cifra Club",
        "Detecta uma cifra aberta e sempre a envia para revisão antes de salvar.",
        "Abrir configurações de acessibilidade", "Atualização disponível", "Instalar atualização",
        "Fonte", "Diminuir fonte", "Aumentar fonte", "Descer meio-tom", "Subir meio-tom",
        "Velocidade da rolagem", "Usar tema claro", "Usar tema escuro",
        "Adicionar aos favoritos", "Remover dos favoritos", "Diagrama indisponível",
        "Artista não informado", "Baixando atualização…",
        "Permita que este app instale atualizações e tente novamente.",
        "Não foi possível baixar a atualização.", "Não foi possível concluir o login.",
        "Não foi possível importar essa cifra.", "Não foi possível carregar as novidades.",
        "Não foi possível carregar o catálogo de hinos.",
        "Não foi possível verificar o login.", "Não foi possível carregar o repertório.",
        "Não foi possível preparar a cifra detectada.",
        "O repertório mudou em outro aparelho. Tente salvar novamente.",
        "A alteração continua aplicada nesta tela. Tente sincronizar novamente.",
        "Sua conta não tem acesso a este aplicativo.", "Fechar"
    )
}
