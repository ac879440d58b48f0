package discover

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import flipboard.gui.section.SectionLinkRouter
import flipboard.model.ConfigSection
import flipboard.service.ContentGuideStore
import util.ViewUtils

/** The sections of the content guide to discover; a tap opens the section. */
class DiscoverFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = ListView(inflater.context)
        val sections = mutableListOf<ConfigSection>()
        val titles = ArrayAdapter<String>(inflater.context, android.R.layout.simple_list_item_1)
        list.adapter = titles
        list.setOnItemClickListener { _, _, position, _ ->
            val section = sections[position]
            SectionLinkRouter.create(section.remoteid.toString(), section.feedType, section.title, section.service, section.imageURL)
                .open(requireContext(), "discover_generic")
        }
        ViewUtils.applySchedulers(ContentGuideStore.fetchContentGuide()).subscribe({ guide ->
            guide.value?.sections?.forEach { folder -> folder.sections?.let { sections.addAll(it) } }
            titles.addAll(sections.map { it.title })
        }, {})
        return list
    }
}
