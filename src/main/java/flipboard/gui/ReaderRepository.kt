package flipboard.gui

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject

/** Passes the links tapped in the reader view to the web view that opened it. */
class ReaderRepository {
    private val results = PublishSubject.create<ReaderResult>()

    fun fetchReaderResult(): Observable<ReaderResult> = results

    fun postReaderResult(result: ReaderResult) = results.onNext(result)

    companion object {
        val instance: ReaderRepository by lazy { ReaderRepository() }
    }
}
